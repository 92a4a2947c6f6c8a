/*
 * Shows a scrollable dialog of a user's coupons as image cards, loaded page by page from a server.
 * Each response line becomes one Coupon, and CouponView draws it. When a selection callback is
 * given and the list is the current user's own, tapping cards toggles them in a shared selection
 * list. OK turns that selection into a CouponSummary using the callback's price and discount cap,
 * asks for confirmation, then dismisses and passes the summary on. Without a callback, a tap shows
 * the coupon's source description, and a long press on a cash coupon offers a refund that removes
 * it from the list on success.
 */
package torsalor.up.sns.user;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.noza.column.Column;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.MenuList;

public class MyCoupon extends UpListDialog {
    
    /**
     * Loaded coupons in response order. loadItems replaces them on a refresh and appends them on a
     * next-page load, and getItemView indexes into them by list position.
     */
    private final ArrayList<Coupon> items = new ArrayList<Coupon>();
    /**
     * Coupons the user has toggled on. contains and remove go through Coupon.equals, which
     * compares ids ignoring case, so a reloaded copy of a selected coupon still counts as
     * selected.
     */
    private final ArrayList<Coupon> selection = new ArrayList<Coupon>();
    /**
     * When true, cards get no tap or long-press handlers and the request adds expired=1.
     */
    private final boolean expired;
    /**
     * Owner of the listed coupons, where null is treated as the current user. It is concatenated
     * into the request URL, so a null value is sent as the text "null".
     */
    private final String userid;
    /**
     * Null puts the dialog in browse mode: no OK button, no selector icons, and a tap shows the
     * description instead of toggling.
     */
    private final OnCouponSelected onSelected;
    
    public static final String SHORTCUT = "torsalor:coupon";
    public static final String TYPE_COUPON = "coupon";
    /**
     * Compared ignoring case against Coupon.type. Only coupons of this type get the refund
     * long-press menu.
     */
    public static final String TYPE_CASH = "cash";
    
    /**
     * Caller-side hooks: price and discount cap feed CouponSummary, the limitation string is sent
     * with each load, and run receives the confirmed summary.
     */
    public static abstract class OnCouponSelected {
        public abstract void run(CouponSummary summary);
        public abstract float getPrice();
        public abstract float getMaxDiscount();
        public abstract String getLimitation();
    }
    
    /**
     * The title is the expired title when expired. Otherwise it is the other-user title when
     * userid is non-null and differs from the signed-in user's id, and the own-coupons title if
     * not.
     */
    public MyCoupon(final UpLayout upLayout, final String userid, final boolean expired, final OnCouponSelected onSelected) {
        super(upLayout, R.string.nocoupon, false, false, true);
        if (expired) {
            frame.title.setText(R.string.expiredcoupon);
        } else {
            frame.title.setText(userid != null && !userid.equals(upLayout.user.id) ?
                    R.string.tacoupon : R.string.mycoupon);
        }
        this.expired = expired;
        this.userid = userid;
        this.onSelected = onSelected;
        // The expired view opens as a separate dialog with the same owner and no callback, so
        // expired coupons can never be selected. That view gets no such button itself.
        if (!expired) {
            this.setTextButton(R.string.expiredcoupon, new Runnable() {
                public void run() {
                    new MyCoupon(upLayout, userid, true, null);
                }
            });
        }
        // OK is offered only for the user's own list and only when there is a callback to receive
        // the result.
        if ((userid == null || userid.equals(upLayout.user.id)) && onSelected != null) {
            this.setOk(new Runnable() {
                public void run() {
                    // An empty selection is refused only when coupons exist. With an empty list,
                    // OK goes on with a zero-coupon summary.
                    if (selection.size() == 0 && items.size() > 0) {
                        Alert.alert(context, R.string.coupon_hint);
                        return;
                    }
                    final CouponSummary summary = new CouponSummary(selection, onSelected.getPrice(), onSelected.getMaxDiscount());
                    // This catches discount coupons chosen while the callback's cap is zero or
                    // less. The summary marks that case with discount -1, and it is rejected
                    // before any confirmation is shown.
                    if (summary.usedDiscountOnLimited()) {
                        Alert.alert(context, R.string.discount_limit_all_hint);
                        return;
                    }
                    Confirm.confirm(context, summary.getMessage(context),
                    new Runnable() {
                        public void run() {
                            // The dialog is dismissed before the callback runs, so the callback
                            // works with the dialog already closed.
                            dismiss();
                            onSelected.run(summary);
                        }
                    }, null);
                }
            });
        }
        list.setVerticalScrollBarEnabled(false);
        list.setCover(null);
        list.setDividerHeight(0);
        list.refreshData(150);
    }
    
    @Override
    protected int getItemCount() {return items.size();}
    
    /**
     * Views are reused through convertView. list.isScrolling() is passed as the waiting flag,
     * which makes setImage load small thumbnails while the list moves. The tap handler is null for
     * expired coupons. The long-press handler exists only for cash coupons in a non-expired browse
     * list.
     */
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = new CouponView();
        final Coupon item = items.get(position);
        ((CouponView)convertView).setCoupon(item, list.isScrolling(), expired ? null : new Runnable() {
            public void run() {
                if (onSelected == null) {
                    Alert.alert(context, item.src_description);
                } else {
                    // Another user's coupons can't be toggled, even when a callback is present.
                    if (userid != null && !userid.equals(upLayout.user.id)) return;
                    if (selection.contains(item)) {
                        selection.remove(item);
                    } else {
                        selection.add(item);
                    }
                    // Redraws the list so each card's selector icon matches the new selection.
                    list.refreshList();
                }
            }
        }, expired || onSelected != null || !item.type.equalsIgnoreCase(TYPE_CASH) ? null : new Runnable() {
            public void run() {
                // The same owner check applies to refunds, so refunds are offered only on the
                // user's own coupons.
                if (userid != null && !userid.equals(upLayout.user.id)) return;
                MenuList menu = new MenuList(context);
                menu.addLine(R.string.payment_refund, new Runnable() {
                    public void run() {
                        Menu.hide(context);
                        Confirm.confirm(context, context.getString(R.string.coupon_refund_cfm_wx), new Runnable() {
                            public void run() {
                                // After the refund request succeeds, the coupon is dropped from
                                // both items and selection, so it can't stay in a pending summary.
                                item.refund(upLayout.user, new Runnable() {
                                    public void run() {
                                        items.remove(item);
                                        selection.remove(item);
                                        list.refreshList();
                                    }
                                });
                            }
                        }, null);
                    }
                });
                Menu.show(menu);
            }
        });
        return convertView;
    }
    
    /**
     * shouldGetLatest tells a full refresh from a next-page load. A next-page request carries the
     * id of the last loaded coupon, for example lastid=8 when the last card's id is 8. A refresh
     * sends no lastid.
     */
    protected void loadItems(int loadMode) {
        final boolean getNewest = list.shouldGetLatest(loadMode);
        String url = "https://user.shop.example/pay/coupons.php?" + upLayout.user.getUrlArgu();
        url += "&userid=" + userid;
        if (onSelected != null) {
            String limitation = onSelected.getLimitation();
            // A null limitation is sent as the encoded text "null" rather than being left out.
            url += "&limitation=" + Encode.encode(limitation == null ? "null" : limitation);
        }
        if (expired) url += "&expired=1";
        if (!getNewest && items.size() > 0) url += "&lastid=" + items.get(items.size() - 1).id;
        Network.getLines(upLayout.user, url,
        new Utils.StringRunnable() {
            public void run(String rtn) {
                // Failure text from the network layer is shown in the list's error area.
                list.showError(rtn);
            }
        },
        new Utils.StringListRunnable() {
            public void run(ArrayList<String> lines) {
                try {
                    // Items are cleared only once a refresh has succeeded, so a failed refresh
                    // keeps the cards already shown.
                    if (getNewest) {
                        items.clear();
                    }
                    for (int i = 0; i < lines.size(); i++) {
                        Coupon item = new Coupon(lines.get(i));
                        // Lines without an id are skipped, including lines that don't parse into a
                        // map at all.
                        if (item.id != null) items.add(item);
                    }
                    list.refreshList();
                    if (getNewest) {
                        list.setHeaderLastUpdate();
                        list.setSelection(0);
                    }
                } catch (Error e) {
                } catch (Exception e) {
                }
            }
        });
    }
    
    /**
     * A card one screen wide and half as tall. For a screen width of 1080 it is 1080 by 540. The
     * coupon image fills the card, and a transparent vertical layout of text sits over it.
     */
    private class CouponView extends FrameLayout {
        
        private final int iconWidth;
        private final int iconHeight;
        public final ImageButton icon;
        public final CnTextView name;
        public final ImageView selector;
        public final CnTextView intro;
        public final CnTextView limitation;
        public final ImageView price;
        public final CnTextView expire;
        
        public CouponView() {
            super(MyCoupon.this.context);
            this.setBackgroundColor(Color.DKGRAY);
            this.iconWidth = UpLayout.SCREEN_WIDTH;
            this.iconHeight = iconWidth / 2;
            final int padding = UpLayout.scale(15);
            
            icon = new ImageButton(context, R.drawable.sign_blank, null){
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    canvas.drawColor(Skin.TRANSPARENT);
                }
            };
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            LinearLayout layout = new LinearLayout(context);
            layout.setBackgroundColor(Color.TRANSPARENT);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            
            name = new CnTextView(context);
            name.setBackgroundColor(Color.TRANSPARENT);
            name.setTextColor(Color.WHITE);
            name.setTextSize(22);
            name.setBold(true);
            name.setShadow();
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.END);
            
            selector = new ImageView(context);
            LinearLayout top = new LinearLayout(context);
            top.setOrientation(LinearLayout.HORIZONTAL);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.setBackgroundColor(Color.TRANSPARENT);
            top.setPadding(padding, padding, padding, 0);
            top.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // The selector icon is added to the title row only when a callback exists. Without it,
            // the name takes the whole row.
            if (onSelected != null) top.addView(selector, UpLayout.scale(48), UpLayout.scale(48));
            
            intro = new CnTextView(context);
            intro.setBackgroundColor(Color.TRANSPARENT);
            intro.setPadding(padding, 0, padding, 0);
            intro.setTextColor(Color.WHITE);
            intro.setTextSize(12);
            intro.setLineSpacing(UpLayout.scale(5), 1);
            intro.setShadow();
            
            limitation = new CnTextView(context);
            limitation.setBackgroundColor(Color.TRANSPARENT);
            limitation.setPadding(padding, 0, padding, 0);
            limitation.setTextColor(Color.WHITE);
            limitation.setTextSize(12);
            limitation.setShadow();
            
            price = new ImageView(context);
            
            expire = new CnTextView(context);
            expire.setBackgroundColor(Color.TRANSPARENT);
            expire.setTextColor(Skin.TITLE_COLOR);
            expire.setTextSize(10);
            expire.setShadow();
            expire.setGravity(Gravity.RIGHT);
            
            LinearLayout bottom = new LinearLayout(context);
            bottom.setOrientation(LinearLayout.HORIZONTAL);
            bottom.setGravity(Gravity.BOTTOM);
            bottom.setBackgroundColor(Color.TRANSPARENT);
            bottom.setPadding(padding, padding, padding + UpLayout.scale(5), padding + UpLayout.scale(5));
            // The price bitmap gets half the card width and a scaled height of 80. The expiry text
            // fills the rest of the row, aligned right.
            bottom.addView(price, iconWidth / 2, UpLayout.scale(80));
            bottom.addView(expire, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            layout.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(intro, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Weight 1 makes the limitation text take the remaining height, which pushes the
            // bottom row to the bottom edge of the card.
            layout.addView(limitation, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
            layout.addView(bottom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            // Both children are added at the same full size to the FrameLayout, so the text layout
            // lies exactly over the image.
            this.addView(icon, iconWidth, iconHeight);
            this.addView(layout, iconWidth, iconHeight);
        }
        
        /**
         * The price bitmap is cached in the list's soft-reference cache under "price_" plus the
         * price, and rebuilt when the entry is missing or has been collected. While waiting, the
         * icon uses a thumbnail path at size 320 and the same memory cache. Otherwise it loads the
         * full path scaled to the card width and does not store it in memory.
         */
        private void setImage(final Coupon coupon, final boolean waiting) {
            String priceBitmapKey = "price_" + coupon.price;
            if (list.bitmapCache.get(priceBitmapKey) == null || list.bitmapCache.get(priceBitmapKey).get() == null) {
                Bitmap priceBitmap = Drawables.getFloatBitmap(context, coupon.price);
                list.bitmapCache.remove(priceBitmapKey);
                list.bitmapCache.put(priceBitmapKey, new SoftReference<Bitmap>(priceBitmap));
                price.setImageBitmap(priceBitmap);
            } else {
                price.setImageBitmap(list.bitmapCache.get(priceBitmapKey).get());
            }
            if (coupon.icon == null) icon.setImageResource(R.drawable.sign_blank);
            else {
                String path;
                if (waiting) path = Url.getThumbnailPath(upLayout.user, coupon.icon, 320);
                else path = coupon.icon;
                final String cache = Utils.getCachePath(path, upLayout.user.id);
                if (waiting) {
                    // A memory cache hit shows the bitmap at once and skips the loader. An entry
                    // whose bitmap has been collected is removed so that it can be refilled.
                    if (list.bitmapCache.containsKey(cache)) {
                        SoftReference<Bitmap> br = list.bitmapCache.get(cache);
                        if (br != null && br.get() != null) {
                            icon.setImageBitmap(br.get());
                            return;
                        } else {
                            list.bitmapCache.remove(cache);
                        }
                    }
                    // While scrolling, a thumbnail that is not yet cached on disk shows the blank
                    // placeholder until the load finishes.
                    if (!Cacher.isCacheReady(upLayout.user, path)) icon.setImageResource(R.drawable.sign_blank);
                }
                (new Cacher(upLayout.user.context)).run(path, cache, new Runnable(){
                    public void run() {
                        final Bitmap b;
                        if (waiting) b = BitmapFactory.decodeFile(Uri.parse(cache).getPath());
                        else b = Drawables.getBoundedBitmap(cache, iconWidth);
                        if (b != null) {
                            if (waiting) {
                                list.bitmapCache.remove(cache);
                                list.bitmapCache.put(cache, new SoftReference<Bitmap>(b));
                            }
                            ((Activity)context).runOnUiThread(new Runnable() {
                                // The view may have been rebound to another coupon while the image
                                // loaded. The bitmap is applied only if the view's tag still
                                // equals this coupon's id.
                                public void run() {if (coupon.id.equals(CouponView.this.getTag())) icon.setImageBitmap(b);}
                            });
                        }
                    }
                });
                
            }
        }
        
        public void setCoupon(final Coupon coupon, final boolean waiting, final Runnable onClick, final Runnable onLongPress) {
            // The tag is set first so that image loads started below, and older ones still in
            // flight, can check which coupon the view now shows.
            this.setTag(coupon.id);
            
            name.setEmojiText(coupon.title);
            intro.setEmojiText(coupon.description);
            setImage(coupon, waiting);
            icon.setClickRunnable(onClick);
            icon.setLongPressRunnable(onLongPress);
            
            // expire_date holds only a date, so a midnight time is appended before it is parsed
            // into a timestamp.
            expire.setText(context.getString(R.string.valid_period) + Utils.getChineseDate(context,
                    Utils.string2Timestamp(coupon.expire_date + " 00:00:00")));
            
            // The selector shows the confirm icon when the coupon is in the selection and the
            // disabled icon when it is not.
            selector.setImageResource(selection.contains(coupon) ? R.drawable.button_confirm : R.drawable.button_confirm_disabled);
            
            // For column or coach limitations the text is filled later by an asynchronous lookup.
            coupon.setLimitation(upLayout.user, limitation);
        }
    }
    
    /**
     * Adds up the selected coupons against a price and a discount cap. Example: price 100, cap 10,
     * a discount coupon worth 15 and a cash coupon worth 20 give total 35, discount 10,
     * couponValue 30, waste 5 and afterDiscount 70. With price 20 instead, couponValue is capped
     * at 20, waste becomes 15 and afterDiscount 0.
     */
    public static class CouponSummary {
        
        public final float price;
        public final float maxDiscount;
        
        public float total;
        public float discount;
        public final int couponNumber;
        public String ids;
        public float couponValue;
        public final float couponWaste;
        public final float afterDiscount;
        
        private CouponSummary(final ArrayList<Coupon> coupons, final float price, final float maxDiscount) {
            this.price = price;
            this.maxDiscount = maxDiscount;
            this.couponNumber = coupons.size();
            this.total = 0;
            this.discount = 0;
            this.ids = "";
            // ids joins the coupon ids with commas and no trailing comma, for example "a,b,c".
            // Only coupons whose type is "discount", ignoring case, count toward discount.
            for (int i = 0; i < couponNumber; i ++) {
                Coupon coupon = coupons.get(i);
                total += coupon.price;
                if (coupon.type.equalsIgnoreCase("discount")) discount += coupon.price;
                if (ids.length() > 0) ids += ",";
                ids += coupon.id;
            }
            // With a cap of zero or less, the discount coupons add no value and discount is set to
            // -1 as a flag for usedDiscountOnLimited. Otherwise, discount above the cap is taken
            // off the coupon value and discount is clamped to the cap.
            if (discount > 0 && maxDiscount <= 0) { // Discount coupons where no discount is allowed
                couponValue = total - discount;
                discount = - 1; // Used on limited, show error
            } else if (discount > maxDiscount) {
                couponValue = total - (discount - maxDiscount);
                discount = maxDiscount;
            } else {
                couponValue = total;
            }
            // Values are rounded to two decimals before they are compared or shown, for example
            // 12.3456 becomes 12.35.
            total = ((float)(Math.round(total * 100))) / 100;
            discount = ((float)(Math.round(discount * 100))) / 100;
            couponValue = ((float)(Math.round(couponValue * 100))) / 100;
            if (couponValue > price) couponValue = price; // Coupon stronger than price, waste extra
            // Waste is everything in total that is not used: discount above the cap plus any value
            // above the price.
            couponWaste = ((float)(Math.round((total - couponValue) * 100))) / 100;
            afterDiscount = ((float)(Math.round((price - couponValue) * 100))) / 100;
        }
        
        /**
         * Builds HTML text with <br> line breaks and a bold after-discount line. The closing line
         * says the coupons are enough when couponValue is at least the price, and too little
         * otherwise.
         */
        public String getMessage(Context context) {
            String message = context.getString(R.string.price_) + price;
            message += "<br>" + context.getString(R.string.discount_limit_) + maxDiscount;
            message += "<br>" + context.getString(R.string.discount_available) + discount;
            message += "<br>" + context.getString(R.string.coupon_value_all) + total;
            message += "<br>" + context.getString(R.string.coupon_value_available) + couponValue;
            message += "<br>" + context.getString(R.string.coupon_value_waste) + couponWaste;
            message += "<br><B>" + context.getString(R.string.after_discount) + afterDiscount + "</B>";
            message += "<br><br>" + context.getString(couponValue >= price ?
                    R.string.coupon_enough : R.string.coupon_too_less);
            return message;
        }
        
        /**
         * True only when the constructor flagged discount coupons chosen under a cap of zero or
         * less.
         */
        public boolean usedDiscountOnLimited() {
            return discount < 0;
        }
    }
    
    /**
     * One coupon parsed from a response line that is split into a map using ";" between entries
     * and "=" between key and value. Most text fields are decoded with Encode.decode. The id,
     * user_id, type and consume_date fields and the numeric fields are taken as they are.
     */
    public static class Coupon {
        
        public String id = null;                    public String user_id = null;
        public String src = null;                   public String src_id = null;
        public String type = null;
        
        public float price = 0;
        
        public String issue_date = null;            public String expire_date = null;
        
        public String transaction_src = null;       public String transaction_id = null;
        public float transaction_value = 0;
        
        public String consume_limitation = null;
        public int consumed = 0;
        public String consume_date = null;          public String consume_type = null;
        public float consume_value = 0;
        
        public String icon = null;
        public String title = null;
        public String description = null;
        public String src_description = null;
        
        public Coupon(String line) {
            HashMap<String, String> map = Utils.string2map(line, ";", "=", false);
            // With no map, every field keeps its default and id stays null, so loadItems drops
            // this coupon.
            if (map == null) return;
            if (map.containsKey("id")) id = map.get("id");
            if (map.containsKey("user_id")) user_id = map.get("user_id");
            if (map.containsKey("src")) src = Encode.decode(map.get("src"));
            if (map.containsKey("src_id")) src_id = Encode.decode(map.get("src_id"));
            if (map.containsKey("type")) type = map.get("type");
            // Numeric fields fall back to 0 through the default argument of getFloat and getInt.
            if (map.containsKey("price")) price = Utils.getFloat(map.get("price"), 0);
            if (map.containsKey("expire_date")) expire_date = Encode.decode(map.get("expire_date"));
            if (map.containsKey("issue_date")) issue_date = Encode.decode(map.get("issue_date"));
            if (map.containsKey("transaction_src")) transaction_src = Encode.decode(map.get("transaction_src"));
            if (map.containsKey("transaction_id")) transaction_id = Encode.decode(map.get("transaction_id"));
            if (map.containsKey("transaction_value")) transaction_value = Utils.getFloat(map.get("transaction_value"), 0);
            if (map.containsKey("consume_limitation")) consume_limitation = Encode.decode(map.get("consume_limitation"));
            if (map.containsKey("consumed")) consumed = Utils.getInt(map.get("consumed"), 0);
            if (map.containsKey("consume_date")) consume_date = map.get("consume_date");
            if (map.containsKey("consume_type")) consume_type = Encode.decode(map.get("consume_type"));
            if (map.containsKey("consume_value")) consume_value = Utils.getFloat(map.get("consume_value"), 0);
            if (map.containsKey("icon")) icon = Encode.decode(map.get("icon"));
            if (map.containsKey("title")) title = Encode.decode(map.get("title"));
            if (map.containsKey("description")) description = Encode.decode(map.get("description"));
            if (map.containsKey("src_description")) src_description = Encode.decode(map.get("src_description"));
        }
        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof Coupon)) return false;
            Coupon c = (Coupon)obj;
            return c.id != null && c.id.equalsIgnoreCase(id);
        }
        
        /**
         * An empty or blank limitation hides the view with INVISIBLE, which still keeps its space
         * in the card. The forms "[column:X]" and "[coach:X]" drop the prefix and the last
         * character to get X, so "[column:abc]" gives "abc". That key is then looked up
         * asynchronously to show a name. Any other text is shown after a fixed prefix.
         */
        public void setLimitation(final User user, final CnTextView textView) {
            if (consume_limitation == null || consume_limitation.trim().length() == 0) {
                textView.setVisibility(View.INVISIBLE);
                return;
            }
            if (consume_limitation.startsWith("[column:")) {
                String tmp = consume_limitation.substring("[column:".length());
                tmp = tmp.substring(0, tmp.length() - 1);
                Column.retrieveColumn(user, tmp, new Column.OnColumnReady() {
                    public void run(Column column) {
                        textView.setText(user.context.getString(R.string.coupon_limitation_column).replace("{column}", column.name));
                        textView.setVisibility(View.VISIBLE);
                    }
                });
                return;
            }
            if (consume_limitation.startsWith("[coach:")) {
                String tmp = consume_limitation.substring("[coach:".length());
                tmp = tmp.substring(0, tmp.length() - 1);
                UserItem.retrieve(user, tmp, new UserItem.OnUserItemReady() {
                    public void run(UserItem userItem) {
                        textView.setText(user.context.getString(R.string.coupon_limitation_coach).replace("{coach}", userItem.profile.username));
                        textView.setVisibility(View.VISIBLE);
                    }
                });
                return;
            }
            textView.setText(user.context.getString(R.string.coupon_limitation) + consume_limitation);
            textView.setVisibility(View.VISIBLE);
        }
        
        /**
         * Shows a progress dialog and sends the refund request. On success it marks the coupon
         * locally as consumed by refund, valued at its transaction value and stamped with the
         * current time, and then runs onReady if one was given.
         */
        public void refund(final User user, final Runnable onReady) {
            String url = "https://user.shop.example/pay/coupon_refund_request.php?" + user.getUrlArgu();
            url += "&coupon_id=" + id;
            Progress.show(user.context, user.context.getString(R.string.waiting));
            Network.exec(user, url, new Runnable() {
                public void run() {
                    consumed = 1;
                    consume_date = Utils.getStandardTime();
                    consume_type = "refund";
                    consume_value = transaction_value;
                    if (onReady != null) onReady.run();
                }
            });
        }
    }
}
