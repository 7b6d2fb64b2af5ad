/*
 * A fragment page built in code from its arguments Bundle. The constructor stores the text, image
 * resource and item list, and G reads them back and stacks them top to bottom in a padded vertical
 * LinearLayout inside a ScrollView.
 */
package common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.k_2;

/**
 * One page of the premium presentation: a text, an image, and an optional list of extra items
 * (the first item is their heading). A null text, image 0 or null list leaves that part out.
 */
public class PremiumItem extends k_2 {

    public PremiumItem() {
    }

    public PremiumItem(String text, int imageRes, String[] extraItems) {
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putInt("image", imageRes);
        // The keys "text", "image" and "items" are the ones G reads back.
        args.putStringArray("items", extraItems);
        setArguments(args);
    }

    @Override
    public View G(LayoutInflater inflater, ViewGroup container) {
        Bundle args = getArguments();
        LinearLayout page = new LinearLayout(i());
        page.setOrientation(LinearLayout.VERTICAL);
        // 16 dp of padding converted to pixels; at density 2.0 this is 32 px.
        int pad = (int) (16 * i().getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        if (args.getString("text") != null) {
            TextView text = new TextView(i());
            text.setText(args.getString("text"));
            text.setTextSize(18);
            page.addView(text);
        }
        // Resource id 0 means no image, so an ImageView is added only for a real id.
        if (args.getInt("image") != 0) {
            ImageView image = new ImageView(i());
            image.setImageResource(args.getInt("image"));
            // Keeps the image's aspect ratio when the view scales it.
            image.setAdjustViewBounds(true);
            page.addView(image);
        }
        String[] items = args.getStringArray("items");
        if (items != null) {
            for (int n = 0; n < items.length; n++) {
                TextView item = new TextView(i());
                // Item 0 is the heading at 18 sp; later items get a bullet at 16 sp, so {"Extras",
                // "Offline maps"} shows Extras, then • Offline maps.
                item.setText(n == 0 ? items[n] : "\u2022 " + items[n]);
                item.setTextSize(n == 0 ? 18 : 16);
                page.addView(item);
            }
        }
        ScrollView scroll = new ScrollView(i());
        scroll.addView(page);
        return scroll;
    }
}
