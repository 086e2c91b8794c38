/*
 * Holds a target activity class, launch flags and optional extras set through the Builder, and
 * turns them into an explicit Intent with toIntent. build copies the builder's fields, so later
 * builder calls do not change an IntentBuilder already built; the extras Bundle itself is the same
 * object in both.
 */
package common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * What PushManager.launchActivity opens: the screen, its launch flags and the extras it gets.
 */
public class IntentBuilder {
    private final Class<?> target;
    private final int flags;
    private final Bundle extras;

    private IntentBuilder(Builder builder) {
        target = builder.target;
        flags = builder.flags;
        extras = builder.extras;
    }

    public Intent toIntent(Context context) {
        // With no options call the flags are 0 and add nothing.
        Intent intent = new Intent(context, target).addFlags(flags);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    public static class Builder {
        private Class<?> target;
        private int flags;
        private Bundle extras;

        public Builder target(Class<?> target) {
            this.target = target;
            return this;
        }

        /** As the push's popup opens: without history, and in a task of its own. */
        public Builder options(boolean noHistory, boolean newTask) {
            // options(true, true) gives NO_HISTORY | NEW_TASK | MULTIPLE_TASK and options(false,
            // false) gives 0; each call replaces the flags rather than adding to them.
            flags = (noHistory ? Intent.FLAG_ACTIVITY_NO_HISTORY : 0)
                    | (newTask ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK : 0);
            return this;
        }

        public Builder extras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public IntentBuilder build() {
            return new IntentBuilder(this);
        }
    }
}
