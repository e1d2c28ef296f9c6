/*
 * Lists seven emotion categories, each of which getKey maps to an integer key.
 */
package com.quadeno.laban.gif.persistent;

public enum Emotion {

            DEFAULT,
            HAPPY,
            SAD,
            ANGRY,
            LOL,
            SURPRISE,
            LIBRARY;

            /**
             * LIBRARY gives 0 and HAPPY through SURPRISE give 1 to 5. DEFAULT matches no case and
             * falls through to -1.
             */
            public int getKey() {
                switch (this) {
                    case LIBRARY:
                        return 0;
                    case HAPPY:
                        return 1;
                    case SAD:
                        return 2;
                    case ANGRY:
                        return 3;
                    case LOL:
                        return 4;
                    case SURPRISE:
                        return 5;
                }
                return -1;
            }
        }
