/*
 * Builds one page of a paged help screen. newInstance stores the page index in the arguments
 * bundle, onCreate reads it back, and onCreateView inflates a shared layout and fills its
 * screenshot, title and body text for that index. Each page picks its screenshot by the default
 * locale: the first drawable when the ISO 639-2 language code is "rus", and the _en drawable for
 * any other language. Several pages also set an extra panel in the layout to VISIBLE. An index
 * outside 0 to pageCount-1 gets an empty View instead of the layout.
 */
package com.obreno.ui.dictionary;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obreno.activity.R;
import com.obreno.utils.App;
import com.obreno.utils.DisplayUtils;

import java.util.Locale;

public class FaqFragment extends Fragment {
    /**
     * Upper bound for valid page indexes. With 11, positions 0 to 10 get the layout, and position
     * 10 is the only one that reaches the switch's default branch.
     */
    public static int pageCount = 11;

    /**
     * Bundle key shared by newInstance, which writes the index, and onCreate, which reads it.
     */
    public static String ARG_POSITION = "position";

    /**
     * Stays -1 until onCreate runs, and stays -1 if the argument is absent, which sends
     * onCreateView to the empty-view branch.
     */
    int position = -1;

    private static int[] TIP_IMAGES = {
            R.drawable.tips_image_01, R.drawable.tips_image_02, R.drawable.tips_image_03
    };

    /**
     * The index goes into the arguments bundle rather than a field, because Android hands the
     * arguments back when it recreates the fragment.
     */
    public static FaqFragment newInstance(int position) {
        FaqFragment f = new FaqFragment();

        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key yields -1, which onCreateView treats as out of range.
        position = getArguments().getInt(ARG_POSITION, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;

        // The range check guards the switch. For example, position 11 or -1 skips inflation and
        // falls to the empty View below.
        if (position >= 0 && position < pageCount) {
            result = inflater.inflate(R.layout.fragment_faq, container, false);
            // One regular typeface is loaded once and applied to both the title and the body.
            Typeface typeFace = DisplayUtils.getTypeface(this.getActivity(), DisplayUtils.FontStyle.REGULAR);
            TextView title = (TextView) result.findViewById(R.id.text_title);
            title.setTypeface(typeFace);
            TextView text = (TextView) result.findViewById(R.id.text_text);
            text.setTypeface(typeFace);
            ImageView image = (ImageView) result.findViewById(R.id.image_screen);
            // Pages 1 to 4 share the store title, pages 2 and 3 share the same screenshot but
            // reveal different button panels, and pages 6 and 7 share the groups screenshot.
            switch(position) {
                case 0:
                    if (Locale.getDefault().getISO3Language().equals("rus")) {
                        image.setImageResource(R.drawable.frame_with_reg);
                    } else {
                        image.setImageResource(R.drawable.frame_reg_en);
                    }
                    title.setText(R.string.about_reg_title);
                    // The body is two strings joined with a newline: a heading line followed by a
                    // list of functions.
                    text.setText(App.getContext().getString(R.string.about_function_title)
                            + "\n"
                            + App.getContext().getString(R.string.about_function_list));
                    break;
                case 1:
                    if (Locale.getDefault().getISO3Language().equals("rus")) {
                        image.setImageResource(R.drawable.frame_store_1);
                    } else {
                        image.setImageResource(R.drawable.frame_store_1_en);
                    }
                    title.setText(R.string.about_store1_title);
                    text.setText(R.string.about_store1_msg);
                    break;
                case 2:
                    if (Locale.getDefault().getISO3Language().equals("rus")) {
                        image.setImageResource(R.drawable.frame_store_2);
                    } else {
                        image.setImageResource(R.drawable.frame_store_2_en);
                    }
                    // Page 2 is the only one that reveals the store button panel.
                    result.findViewById(R.id.view_store_buttons).setVisibility(View.VISIBLE);
                    title.setText(R.string.about_store1_title);
                    text.setText(R.string.about_store2_msg);
                    break;
                case 3:
                    if (Locale.getDefault().getISO3Language().equals("rus")) {
                        image.setImageResource(R.drawable.frame_store_2);
                    } else {
                        image.setImageResource(R.drawable.frame_store_2_en);
                    }
                    // Page 3 shows the same screenshot as page 2 but reveals the audio download
                    // panel instead.
                    result.findViewById(R.id.view_store_audio_download_buttons).setVisibility(View.VISIBLE);
                    title.setText(R.string.about_store1_title);
                    text.setText(R.string.about_audio_store_msg);
                    break;
                case 4:
                    if (Locale.getDefault().getISO3Language().equals("rus")) {
                        image.setImageResource(R.drawable.frame_promo);
                    } else {
                        image.setImageResource(R.drawable.frame_promo_en);
                    }
                    title.setText(R.string.about_store1_title);
                    text.setText(R.string.about_promo_msg);
                    break;
                case 5:
                    if (Locale.getDefault().getISO3Language().equals("rus")) {
                        image.setImageResource(R.drawable.frame_set_promo);
                    } else {
                        image.setImageResource(R.drawable.frame_set_promo_en);
                    }
                    title.setText(R.string.about_set_promo_title);
                    text.setText(R.string.about_set_promo_msg);
                    break;
                case 6:
                    if (Locale.getDefault().getISO3Language().equals("rus")) {
                        image.setImageResource(R.drawable.frame_groups);
                    } else {
                        image.setImageResource(R.drawable.frame_groups_en);
                    }
                    // Page 6 reveals the groups menu panel under the shared groups screenshot.
                    result.findViewById(R.id.view_groups_menu_functions).setVisibility(View.VISIBLE);
                    title.setText(R.string.about_group_title);
                    text.setText(R.string.about_group_msg);
                    break;
                case 7:
                    if (Locale.getDefault().getISO3Language().equals("rus")) {
                        image.setImageResource(R.drawable.frame_groups);
                    } else {
                        image.setImageResource(R.drawable.frame_groups_en);
                    }
                    result.findViewById(R.id.view_top_menu).setVisibility(View.VISIBLE);
                    title.setText(R.string.about_top_menu_title);
                    // Page 7 has no body text. The body view is GONE so the top-menu panel takes
                    // its space.
                    text.setVisibility(View.GONE);
                    break;
                case 8:
                    if (Locale.getDefault().getISO3Language().equals("rus")) {
                        image.setImageResource(R.drawable.frame_card);
                    } else {
                        image.setImageResource(R.drawable.frame_card_en);
                    }
                    result.findViewById(R.id.view_card).setVisibility(View.VISIBLE);
                    title.setText(R.string.faq_card_title);
                    text.setText(R.string.faq_card_text);

                    // The two labels with ids textView15 and textView16 sit inside the card panel
                    // revealed above, and get the same regular typeface as the title.
                    TextView likeYouTextView = (TextView) result.findViewById(R.id.textView15);
                    TextView likeUsTextView = (TextView) result.findViewById(R.id.textView16);

                    Typeface regularTypeface = DisplayUtils.getTypeface(this.getActivity(), DisplayUtils.FontStyle.REGULAR);
                    likeYouTextView.setTypeface(regularTypeface);
                    likeUsTextView.setTypeface(regularTypeface);

                    break;
                case 9:
                    if (Locale.getDefault().getISO3Language().equals("rus")) {
                        image.setImageResource(R.drawable.frame_exam);
                    } else {
                        image.setImageResource(R.drawable.frame_exam_en);
                    }
                    title.setText(R.string.about_exam_title);
                    text.setText(R.string.about_exam_msg);
                    break;
                // Given the range check, only position 10 lands here, so the sync page is the last
                // page.
                default:
                    if (Locale.getDefault().getISO3Language().equals("rus")) {
                        image.setImageResource(R.drawable.frame_sync);
                    } else {
                        image.setImageResource(R.drawable.frame_sync_en);
                    }
                    title.setText(R.string.about_sync_title);
                    text.setText(R.string.about_sync_msg);
                    break;
            }
        } else {
            // Out-of-range positions still return a non-null View, so the caller always gets
            // something to display.
            result = new View(getActivity());
        }

        return result;
    }
}
