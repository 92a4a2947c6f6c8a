/*
 * Builds the ordered list of image effects a user can pick, each entry pairing a string resource
 * id with a Runnable. Running an entry either passes a BitmapProcessor straight to the caller's
 * BitmapProcessorUser or first shows a MenuList of variants, whose lines hide the menu and then
 * pass one. Processors hold no bitmap: sizes such as a fraction of the shorter side are computed
 * only when the caller later invokes run with a bitmap. The Context given to getProcessor is
 * captured by every menu and hide call, so it must stay usable for as long as the returned entries
 * can be run.
 */
package torsalor.up.media.finger;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.media.Drawables;
import torsalor.up.standard.Menu;
import torsalor.up.standard.layout.MenuList;

public class ProcessorList {

	/**
	 * One deferred image operation: run receives the source bitmap and returns whatever the
	 * wrapped Effects or Drawables call returns, so whether the result is a new bitmap or the
	 * input itself depends on those calls.
	 */
	public static abstract class BitmapProcessor {
		public abstract Bitmap run(Bitmap bitmap);
	}

	/**
	 * Callback from the caller of getProcessor. Every entry or submenu line ends by handing it a
	 * processor, or null, and the caller decides when and on which bitmap to apply it.
	 */
	public static abstract class BitmapProcessorUser {
		public abstract void run(BitmapProcessor bp);
	}

	/**
	 * Immutable pair for one list entry: text is a string resource id used as the label, and
	 * runnable performs the selection when chosen.
	 */
	public static class ProcessorItem {
		public final int text;
		public final Runnable runnable;

		public ProcessorItem(int text, Runnable runnable) {
			this.text = text;
			this.runnable = runnable;
		}
	}

	/**
	 * Returns a new list on every call with twelve entries in a fixed display order. Building the
	 * list runs no effect and shows no menu; the runnables only capture context and user. Entries
	 * with variants open a submenu when run, while the five single-variant entries call user
	 * directly.
	 */
	public static ArrayList<ProcessorItem> getProcessor(
			final Context context,
			final BitmapProcessorUser user) {
		final ArrayList<ProcessorItem> effects = new ArrayList<ProcessorItem>();
		effects.add(new ProcessorItem(R.string.effect_original,
				new Runnable() {
					public void run() {
						user.run(null);// Null BitmapProcessor refers to original image
					}
				}));
		effects.add(new ProcessorItem(R.string.effect_flip,
				new Runnable() {
					public void run() {
						// The submenu is rebuilt each time this entry runs, so repeated selections
						// never share MenuList state.
						final MenuList menu = new MenuList(context);
						menu.addLine(R.string.effect_flipx,
								new Runnable() {
									public void run() {
										// Hiding comes before handing over the processor, so the
										// callback runs with the submenu already dismissed; every
										// submenu line in this method keeps this order.
										Menu.hide(context);
										user.run(new BitmapProcessor() {
											@Override
											public Bitmap run(Bitmap bitmap) {
												// The horizontal line passes 1 as the second
												// argument and the vertical line passes 0; both pass
												// false as the third.
												return Drawables.reverse(
														bitmap,
														1,
														false);
											}
										});
									}
								});
						menu.addLine(R.string.effect_flipy,
								new Runnable() {
									public void run() {
										Menu.hide(context);
										user.run(new BitmapProcessor() {
											@Override
											public Bitmap run(Bitmap bitmap) {
												return Drawables.reverse(
														bitmap,
														0,
														false);
											}
										});
									}
								});
						// Shown only after all lines are added, so the menu appears complete.
						Menu.show(menu);
					}
				}));
		effects.add(new ProcessorItem(R.string.shadow, new Runnable() {
			public void run() {
				final MenuList menu = new MenuList(context);
				// Each label names the fraction of the bitmap's shorter side used as the shadow
				// size. Integer division truncates: an 800x600 image gives 600/80 = 7, and any
				// image whose shorter side is under 80 pixels gives 0.
				menu.addLine("1/80", new Runnable() {
					public void run() {
						Menu.hide(context);
						user.run(new BitmapProcessor() {
							@Override
							public Bitmap run(Bitmap bitmap) {
								return Effects.shadow(bitmap, Math.min(
										bitmap.getWidth(),
										bitmap.getHeight()) / 80);
							}
						});
					}
				});
				// Same pattern with divisor 60: 800x600 gives 10.
				menu.addLine("1/60", new Runnable() {
					public void run() {
						Menu.hide(context);
						user.run(new BitmapProcessor() {
							@Override
							public Bitmap run(Bitmap bitmap) {
								return Effects.shadow(bitmap, Math.min(
										bitmap.getWidth(),
										bitmap.getHeight()) / 60);
							}
						});
					}
				});
				// Divisor 40: 800x600 gives 15.
				menu.addLine("1/40", new Runnable() {
					public void run() {
						Menu.hide(context);
						user.run(new BitmapProcessor() {
							@Override
							public Bitmap run(Bitmap bitmap) {
								return Effects.shadow(bitmap, Math.min(
										bitmap.getWidth(),
										bitmap.getHeight()) / 40);
							}
						});
					}
				});
				// Divisor 20, the largest shadow in this menu: 800x600 gives 30.
				menu.addLine("1/20", new Runnable() {
					public void run() {
						Menu.hide(context);
						user.run(new BitmapProcessor() {
							@Override
							public Bitmap run(Bitmap bitmap) {
								return Effects.shadow(bitmap, Math.min(
										bitmap.getWidth(),
										bitmap.getHeight()) / 20);
							}
						});
					}
				});
				// Unlike the fraction lines, this fixes the divisor at 50 and passes 192 as a
				// third argument to shadow2; its label is a string resource, not a literal.
				menu.addLine(R.string.effect_vshadow,
						new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.shadow2(bitmap,
												Math.min(bitmap.getWidth(),
														bitmap.getHeight()) / 50,
												192);
									}
								});
							}
						});
				// Takes only the bitmap, so the result does not depend on a size computed here.
				menu.addLine(R.string.effect_reflect,
						new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.reflect(bitmap);
									}
								});
							}
						});
				Menu.show(menu);
			}
		}));
		// Entries without variants skip the submenu and call user at once, so there is no
		// Menu.hide call here.
		effects.add(new ProcessorItem(
				R.string.effect_oldremember, new Runnable() {
					public void run() {
						user.run(new BitmapProcessor() {
							@Override
							public Bitmap run(Bitmap bitmap) {
								return Effects.oldremember(bitmap);
							}
						});
					}
				}));
		effects.add(new ProcessorItem(
				R.string.effect_gray, new Runnable() {
					public void run() {
						user.run(new BitmapProcessor() {
							@Override
							public Bitmap run(Bitmap bitmap) {
								return Effects.gray(bitmap);
							}
						});
					}
				}));
		effects.add(new ProcessorItem(
				R.string.effect_blackwhite, new Runnable() {
					public void run() {
						user.run(new BitmapProcessor() {
							@Override
							public Bitmap run(Bitmap bitmap) {
								return Effects.blackwhite(bitmap);
							}
						});
					}
				}));
		effects.add(new ProcessorItem(
				R.string.effect_reverse, new Runnable() {
					public void run() {
						user.run(new BitmapProcessor() {
							@Override
							public Bitmap run(Bitmap bitmap) {
								return Effects.reverse(bitmap);
							}
						});
					}
				}));
		effects.add(new ProcessorItem(
				R.string.effect_embosse, new Runnable() {
					public void run() {
						user.run(new BitmapProcessor() {
							@Override
							public Bitmap run(Bitmap bitmap) {
								return Effects.embosse(bitmap);
							}
						});
					}
				}));
		effects.add(new ProcessorItem(R.string.effect_blur,
				new Runnable() {
					public void run() {
						final MenuList menu = new MenuList(context);
						// Blur labels are the literal values passed to Effects.blur, not fractions
						// of the image size, so a given line uses the same value for any bitmap;
						// the third argument is false on every line.
						menu.addLine("5", new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.blur(bitmap, 5, false);
									}
								});
							}
						});
						// The label and the value passed agree on each blur line: this one passes
						// 10.
						menu.addLine("10", new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.blur(bitmap, 10, false);
									}
								});
							}
						});
						menu.addLine("15", new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.blur(bitmap, 15, false);
									}
								});
							}
						});
						menu.addLine("20", new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.blur(bitmap, 20, false);
									}
								});
							}
						});
						menu.addLine("30", new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.blur(bitmap, 30, false);
									}
								});
							}
						});
						// The largest blur value offered, 50.
						menu.addLine("50", new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.blur(bitmap, 50, false);
									}
								});
							}
						});
						Menu.show(menu);
					}
				}));
		effects.add(new ProcessorItem(R.string.effect_round,
				new Runnable() {
					public void run() {
						final MenuList menu = new MenuList(context);
						// Rounding sizes scale with the shorter side: for a 1000x400 bitmap this
						// gives 400/50 = 8, and the 1/5 line below gives 80. A shorter side under
						// 50 pixels gives 0.
						menu.addLine("1/50", new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.round(bitmap, Math
												.min(bitmap.getWidth(),
														bitmap.getHeight()) / 50);
									}
								});
							}
						});
						// Divisor 25: 1000x400 gives 16.
						menu.addLine("1/25", new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.round(bitmap, Math
												.min(bitmap.getWidth(),
														bitmap.getHeight()) / 25);
									}
								});
							}
						});
						// Divisor 10: 1000x400 gives 40.
						menu.addLine("1/10", new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.round(bitmap, Math
												.min(bitmap.getWidth(),
														bitmap.getHeight()) / 10);
									}
								});
							}
						});
						menu.addLine("1/5", new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.round(bitmap, Math
												.min(bitmap.getWidth(),
														bitmap.getHeight()) / 5);
									}
								});
							}
						});
						// Takes no size, unlike the four fraction lines above it.
						menu.addLine(R.string.effect_cycle,
								new Runnable() {
									public void run() {
										Menu.hide(context);
										user.run(new BitmapProcessor() {
											@Override
											public Bitmap run(Bitmap bitmap) {
												return Effects
														.cycle(bitmap);
											}
										});
									}
								});
						Menu.show(menu);
					}
				}));
		effects.add(new ProcessorItem(R.string.effect_border,
				new Runnable() {
					public void run() {
						final MenuList menu = new MenuList(context);
						// Border sizes use the same shorter-side rule: 1920x1080 gives 1080/100 =
						// 10, while an image with a side under 100 pixels gives 0.
						menu.addLine("1/100", new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.border(bitmap, Math
												.min(bitmap.getWidth(),
														bitmap.getHeight()) / 100);
									}
								});
							}
						});
						// Divisor 50: 1920x1080 gives 21, since integer division truncates 21.6.
						menu.addLine("1/50", new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.border(bitmap, Math
												.min(bitmap.getWidth(),
														bitmap.getHeight()) / 50);
									}
								});
							}
						});
						menu.addLine("1/25", new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.border(bitmap, Math
												.min(bitmap.getWidth(),
														bitmap.getHeight()) / 25);
									}
								});
							}
						});
						// Divisor 10: 1920x1080 gives 108.
						menu.addLine("1/10", new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.border(bitmap, Math
												.min(bitmap.getWidth(),
														bitmap.getHeight()) / 10);
									}
								});
							}
						});
						// Divisor 5, the widest border offered: 1920x1080 gives 216.
						menu.addLine("1/5", new Runnable() {
							public void run() {
								Menu.hide(context);
								user.run(new BitmapProcessor() {
									@Override
									public Bitmap run(Bitmap bitmap) {
										return Effects.border(bitmap, Math
												.min(bitmap.getWidth(),
														bitmap.getHeight()) / 5);
									}
								});
							}
						});
						Menu.show(menu);
					}
				}));
		effects.add(new ProcessorItem(R.string.effect_stroke,
				new Runnable() {
					public void run() {
						final MenuList menu = new MenuList(context);
						// The first line reuses the parent entry's resource id as its label and
						// calls stroke with the bitmap only; the three lines after it call
						// grayStroke.
						menu.addLine(R.string.effect_stroke,
								new Runnable() {
									public void run() {
										Menu.hide(context);
										user.run(new BitmapProcessor() {
											@Override
											public Bitmap run(Bitmap bitmap) {
												return Effects.stroke(bitmap);
											}
										});
									}
								});
						// The grayStroke lines pass 32, 16 and 8 in that order; labels stroke1 to
						// stroke3 follow that order.
						menu.addLine(
								R.string.effect_stroke1,
								new Runnable() {
									public void run() {
										Menu.hide(context);
										user.run(new BitmapProcessor() {
											@Override
											public Bitmap run(Bitmap bitmap) {
												return Effects.grayStroke(
														bitmap, 32);
											}
										});
									}
								});
						menu.addLine(
								R.string.effect_stroke2,
								new Runnable() {
									public void run() {
										Menu.hide(context);
										user.run(new BitmapProcessor() {
											@Override
											public Bitmap run(Bitmap bitmap) {
												return Effects.grayStroke(
														bitmap, 16);
											}
										});
									}
								});
						menu.addLine(
								R.string.effect_stroke3,
								new Runnable() {
									public void run() {
										Menu.hide(context);
										user.run(new BitmapProcessor() {
											@Override
											public Bitmap run(Bitmap bitmap) {
												return Effects.grayStroke(
														bitmap, 8);
											}
										});
									}
								});
						Menu.show(menu);
					}
				}));
		// Each call builds a fresh list, so a caller that reorders or removes entries does not
		// affect later calls.
		return effects;
	}
}
