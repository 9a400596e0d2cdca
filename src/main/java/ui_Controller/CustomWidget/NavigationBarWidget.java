/*
 * Fills a caller-supplied ViewGroup with a landscape navigation bar holding gallery, capture and
 * setup buttons. The button for the current mode is tinted blue. Clicks report mode 1, 2 or 3 to
 * the listener, and clicks made before setListener are ignored. The bar's background is black
 * except when opened in capture mode 2, where it is transparent; choosing gallery or setup turns
 * it black again.
 */
package ui_Controller.CustomWidget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.abilitycorp.Pocket360.R;

public class NavigationBarWidget {
    // Parent
    private LinearLayout navigationBar = null;

    private ImageButton galleryButton=null;
    private ImageButton captureButton=null;
    private ImageButton setupButton=null;

    // Listener
    private NavigationListener listener=null;

    // Click Listener (mode 1: gallery, 2: capture, 3: setup)
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Gallery and setup turn the bar black before notifying. A capture click leaves
                // the background as it was.
                case R.id.B_GalleryMode:
                    navigationBar.setBackgroundColor(Color.BLACK);
                    if(listener!=null)
                        listener.onModeSelected(1);

                    break;
                case R.id.B_CaptureMode:
                    if (listener != null)
                        listener.onModeSelected(2);
                    break;
                case R.id.B_SetupMode:
                    navigationBar.setBackgroundColor(Color.BLACK);
                    if (listener != null)
                        listener.onModeSelected(3);

                    break;
            }
        }
    };

    public interface NavigationListener {
        // Event
        void onModeSelected(int mode);
    }

    public NavigationBarWidget(Context context, ViewGroup parentV, int mode, boolean isPortraitMode){
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a parent given, inflate attaches the bar and returns the parent, which the lookups
        // below search.
        View inflatedView = inflater.inflate(R.layout.style_navigationbar_land, parentV);
        galleryButton=(ImageButton)inflatedView.findViewById(R.id.B_GalleryMode);
        captureButton=(ImageButton)inflatedView.findViewById(R.id.B_CaptureMode);
        setupButton=(ImageButton)inflatedView.findViewById(R.id.B_SetupMode);

        galleryButton.setOnClickListener(clickListener);
        captureButton.setOnClickListener(clickListener);
        setupButton.setOnClickListener(clickListener);

        navigationBar=(LinearLayout)inflatedView.findViewById(R.id.IV_NavigationBar);
        // Black is the default; only mode 2 overrides it below.
        navigationBar.setBackgroundColor(Color.BLACK);

        // The blue tint is parsed once and shared by whichever button gets highlighted.
        String blueHexColor="#2993ef";
        int blueColor=Color.parseColor(blueHexColor);
        // highlight the button of the current mode
        switch(mode){
            // Capture mode 2 also makes the bar transparent. Mode 4 below tints the same button
            // but keeps the black background, and any other mode tints no button.
            case 2:
                navigationBar.setBackgroundColor(Color.TRANSPARENT);
                captureButton.setColorFilter(blueColor);
                break;
            case 1:
                galleryButton.setColorFilter(blueColor);
                break;
            case 3:
                setupButton.setColorFilter(blueColor);
                break;
            case 4:
                captureButton.setColorFilter(blueColor);
                break;
        }
    }

    // set Listener
    public void setListener(NavigationListener listener){
        // A null listener is allowed; clicks then only change the background.
        this.listener=listener;
    }
}
