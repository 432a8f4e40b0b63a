/*
 * Renders one tutorial page. It inflates the tutorial layout, applies the os_cb.ttf asset typeface
 * to the text, and shows the drawable named by imageName together with text. Both public fields
 * must be set before the view is created, because they are read only in onCreateView.
 */
package de.bralefen.svibe;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TutorialInnerFragment extends Fragment {

    public String imageName;
    public String text;

    private ViewGroup contentView;
    private TextView textView;
    private ImageView imageView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView = (ViewGroup) inflater.inflate(R.layout.fragment_tutorial, container, false);

        imageView = (ImageView) contentView.findViewById(R.id.imageView);
        textView = (TextView) contentView.findViewById(R.id.textView);

        // The typeface is loaded from assets again on each view creation and is not cached.
        Typeface titleTypeFace = Typeface.createFromAsset(inflater.getContext().getAssets(), "os_cb.ttf");
        textView.setTypeface(titleTypeFace);

        Resources res = inflater.getContext().getResources();
        // getIdentifier returns 0 when no drawable has this name, and getDrawable(0) then throws
        // Resources.NotFoundException.
        int resourceId = res.getIdentifier(this.imageName, "drawable", inflater.getContext().getPackageName());
        imageView.setImageDrawable(res.getDrawable(resourceId));
        textView.setText(this.text);

        return contentView;
    }
}
