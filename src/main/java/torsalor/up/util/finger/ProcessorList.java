/*
 * Builds the list of image effects offered to the user, each pairing a string resource for its
 * label with an action to run when it is picked. getProcessor fills an ArrayList of ProcessorItem
 * entries in a fixed order. Picking an entry either hands a BitmapProcessor straight to the
 * caller's BitmapProcessorUser, or first opens a MenuList of variants; each variant hides the menu
 * and then hands over its own processor. Processors do no work when they are created: the caller
 * later applies run to a source Bitmap, and sizes such as shadow, round or border widths are
 * derived from that source at that moment. The original entry hands over null instead of a
 * processor.
 */
package torsalor.up.util.finger;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.layout.MenuList;

/**
 * Holds only nested types and one static factory, with no instance or static state of its own.
 */
public class ProcessorList {

    /**
     * One selectable entry: a label resource id and the action to run on selection. Both fields
     * are final, so an item cannot change once it is built.
     */
    public static class ProcessorItem {
        /**
         * String resource id, such as R.string.effect_gray, used as the entry's label.
         */
        public final int text;
        /**
         * Called when the entry is picked. In getProcessor it either calls the user directly or
         * builds and shows a submenu whose lines call the user.
         */
        public final Runnable runnable;

        public ProcessorItem(int text, Runnable runnable) {
            this.text = text;
            this.runnable = runnable;
        }
    }

    /**
     * Callback that receives the chosen effect. Each picked top-level entry or submenu line calls
     * it once.
     */
    public static abstract class BitmapProcessorUser {
        /**
         * Gets null from the effect_original entry, so implementations must check for null before
         * calling run on the argument.
         */
        public abstract void run(BitmapProcessor bitmapProcessor);
    }

    /**
     * A deferred bitmap transform. Each instance built in getProcessor captures only fixed numbers
     * and reads the source's size when run is called.
     */
    public static abstract class BitmapProcessor {
        /**
         * Processors that scale by size call getWidth and getHeight on source, so passing null to
         * them throws NullPointerException.
         */
        public abstract Bitmap run(Bitmap source);
    }

    /**
     * Returns a new list on every call holding twelve top-level entries in display order. context
     * is kept by the inner runnables to build submenus and to hide them, and user receives the
     * chosen processor. Nothing runs until an item's runnable is called.
     */
    public static ArrayList<ProcessorItem> getProcessor(final Context context, final BitmapProcessorUser user) {
        ArrayList<ProcessorItem> effects = new ArrayList<ProcessorItem>();
        // Hands the user null rather than a processor; this entry opens no menu and builds no
        // processor.
        effects.add(new ProcessorItem(R.string.effect_original, new Runnable() {
            public void run() {
                user.run(null);
            }
        }));
        effects.add(new ProcessorItem(R.string.effect_flip, new Runnable() {
            public void run() {
                // A new MenuList is built on each selection, so lines from an earlier opening are
                // not carried over.
                MenuList menu = new MenuList(context);
                menu.addLine(R.string.effect_flipx, new Runnable() {
                    public void run() {
                        // Hiding before user.run means the menu is already dismissed when the user
                        // callback starts. Every submenu line below follows this same order.
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                // The second argument is 1 for this effect_flipx line and 0 for
                                // the effect_flipy line below. The false third argument is the
                                // same for both.
                                return Drawables.reverse(source, 1, false);
                            }
                        });
                    }
                });
                // Identical to the line above except for the value of the second argument passed
                // to Drawables.reverse.
                menu.addLine(R.string.effect_flipy, new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Drawables.reverse(source, 0, false);
                            }
                        });
                    }
                });
                // Shown only after both lines are added. This runnable returns right after
                // showing, and user.run happens later, from whichever line is picked.
                Menu.show(menu);
            }
        }));
        // The first four shadow lines differ only in the divisor applied to the shorter side, and
        // each label spells out that fraction.
        effects.add(new ProcessorItem(R.string.shadow, new Runnable() {
            public void run() {
                MenuList menu = new MenuList(context);
                menu.addLine("1/80", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                // The size is the shorter side divided by 80 using integer
                                // division. A 1200x1600 source gives 1200 / 80 = 15, while any
                                // source whose shorter side is under 80 gives 0.
                                return Effects.shadow(source, Math.min(source.getWidth(), source.getHeight()) / 80);
                            }
                        });
                    }
                });
                menu.addLine("1/60", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Effects.shadow(source, Math.min(source.getWidth(), source.getHeight()) / 60);
                            }
                        });
                    }
                });
                menu.addLine("1/40", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Effects.shadow(source, Math.min(source.getWidth(), source.getHeight()) / 40);
                            }
                        });
                    }
                });
                menu.addLine("1/20", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                // For the same 1200-pixel shorter side this gives 1200 / 20 = 60,
                                // four times the 1/80 value.
                                return Effects.shadow(source, Math.min(source.getWidth(), source.getHeight()) / 20);
                            }
                        });
                    }
                });
                // Unlike the lines above, this label is a string resource and the call goes to
                // shadow2 instead of shadow.
                menu.addLine(R.string.effect_vshadow, new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                // Uses a fixed divisor of 50 that no label shows, plus a fixed 192
                                // as the third argument. A 1000x800 source passes 800 / 50 = 16.
                                return Effects.shadow2(source, Math.min(source.getWidth(), source.getHeight()) / 50, 192);
                            }
                        });
                    }
                });
                menu.addLine(R.string.effect_reflect, new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                // reflect is given only the source, with no size derived from it.
                                return Effects.reflect(source);
                            }
                        });
                    }
                });
                Menu.show(menu);
            }
        }));
        // This and the next four entries open no submenu, so they skip Menu.hide and call the user
        // at once.
        effects.add(new ProcessorItem(R.string.effect_oldremember, new Runnable() {
            public void run() {
                user.run(new BitmapProcessor() {
                    public Bitmap run(Bitmap source) {
                        return Effects.oldremember(source);
                    }
                });
            }
        }));
        effects.add(new ProcessorItem(R.string.effect_gray, new Runnable() {
            public void run() {
                user.run(new BitmapProcessor() {
                    public Bitmap run(Bitmap source) {
                        return Effects.gray(source);
                    }
                });
            }
        }));
        effects.add(new ProcessorItem(R.string.effect_blackwhite, new Runnable() {
            public void run() {
                user.run(new BitmapProcessor() {
                    public Bitmap run(Bitmap source) {
                        return Effects.blackwhite(source);
                    }
                });
            }
        }));
        effects.add(new ProcessorItem(R.string.effect_reverse, new Runnable() {
            public void run() {
                user.run(new BitmapProcessor() {
                    public Bitmap run(Bitmap source) {
                        return Effects.reverse(source);
                    }
                });
            }
        }));
        effects.add(new ProcessorItem(R.string.effect_embosse, new Runnable() {
            public void run() {
                user.run(new BitmapProcessor() {
                    public Bitmap run(Bitmap source) {
                        return Effects.embosse(source);
                    }
                });
            }
        }));
        // Blur strengths are fixed numbers rather than fractions of the image, so each line passes
        // the same value whatever the source size.
        effects.add(new ProcessorItem(R.string.effect_blur, new Runnable() {
            public void run() {
                MenuList menu = new MenuList(context);
                menu.addLine("5", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                // The label text equals the number passed, and all six lines pass
                                // false as the third argument.
                                return Effects.blur(source, 5, false);
                            }
                        });
                    }
                });
                menu.addLine("10", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Effects.blur(source, 10, false);
                            }
                        });
                    }
                });
                menu.addLine("15", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Effects.blur(source, 15, false);
                            }
                        });
                    }
                });
                menu.addLine("20", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Effects.blur(source, 20, false);
                            }
                        });
                    }
                });
                menu.addLine("30", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Effects.blur(source, 30, false);
                            }
                        });
                    }
                });
                menu.addLine("50", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Effects.blur(source, 50, false);
                            }
                        });
                    }
                });
                // Shown once all six strengths, from 5 up to 50, have been added.
                Menu.show(menu);
            }
        }));
        // Round sizes scale with the shorter side in the same way as shadow, from 1/50 up to 1/5.
        effects.add(new ProcessorItem(R.string.effect_round, new Runnable() {
            public void run() {
                MenuList menu = new MenuList(context);
                menu.addLine("1/50", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                // For a 1000x750 source this passes 750 / 50 = 15; the 1/5 line
                                // below would pass 750 / 5 = 150.
                                return Effects.round(source, Math.min(source.getWidth(), source.getHeight()) / 50);
                            }
                        });
                    }
                });
                menu.addLine("1/25", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Effects.round(source, Math.min(source.getWidth(), source.getHeight()) / 25);
                            }
                        });
                    }
                });
                menu.addLine("1/10", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Effects.round(source, Math.min(source.getWidth(), source.getHeight()) / 10);
                            }
                        });
                    }
                });
                menu.addLine("1/5", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Effects.round(source, Math.min(source.getWidth(), source.getHeight()) / 5);
                            }
                        });
                    }
                });
                // cycle is the only round line that is given just the source and no size.
                menu.addLine(R.string.effect_cycle, new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Effects.cycle(source);
                            }
                        });
                    }
                });
                Menu.show(menu);
            }
        }));
        // Border widths use the same shorter-side scaling, starting from the smallest fraction,
        // 1/100.
        effects.add(new ProcessorItem(R.string.effect_border, new Runnable() {
            public void run() {
                MenuList menu = new MenuList(context);
                menu.addLine("1/100", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                // A 640x480 source gives 480 / 100 = 4, and any shorter side under
                                // 100 yields 0 through integer division.
                                return Effects.border(source, Math.min(source.getWidth(), source.getHeight()) / 100);
                            }
                        });
                    }
                });
                menu.addLine("1/50", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Effects.border(source, Math.min(source.getWidth(), source.getHeight()) / 50);
                            }
                        });
                    }
                });
                menu.addLine("1/25", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Effects.border(source, Math.min(source.getWidth(), source.getHeight()) / 25);
                            }
                        });
                    }
                });
                menu.addLine("1/10", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Effects.border(source, Math.min(source.getWidth(), source.getHeight()) / 10);
                            }
                        });
                    }
                });
                menu.addLine("1/5", new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                // The largest border fraction: the same 640x480 source gives 480 /
                                // 5 = 96.
                                return Effects.border(source, Math.min(source.getWidth(), source.getHeight()) / 5);
                            }
                        });
                    }
                });
                Menu.show(menu);
            }
        }));
        // The submenu reuses R.string.effect_stroke for its first line, so that line shares its
        // label with the outer entry.
        effects.add(new ProcessorItem(R.string.effect_stroke, new Runnable() {
            public void run() {
                MenuList menu = new MenuList(context);
                menu.addLine(R.string.effect_stroke, new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                // stroke is given only the source, unlike the three grayStroke
                                // lines that follow.
                                return Effects.stroke(source);
                            }
                        });
                    }
                });
                menu.addLine(R.string.effect_stroke1, new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                // The second argument halves from line to line: 0x20 (32) here,
                                // then 0x10 (16), then 0x08 (8).
                                return Effects.grayStroke(source, 0x20);
                            }
                        });
                    }
                });
                menu.addLine(R.string.effect_stroke2, new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Effects.grayStroke(source, 0x10);
                            }
                        });
                    }
                });
                menu.addLine(R.string.effect_stroke3, new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        user.run(new BitmapProcessor() {
                            public Bitmap run(Bitmap source) {
                                return Effects.grayStroke(source, 0x08);
                            }
                        });
                    }
                });
                // Shown once all four stroke variants have been added.
                Menu.show(menu);
            }
        }));
        // The list is a local created by this call, so nothing here keeps a reference to it after
        // it is returned.
        return effects;
    }

}
