/*
 * Shows one of four home page panels from the same layout, chosen by the "page_number" argument.
 * The pages differ only in the community image, which is shown on the fourth page and hidden on
 * the other three.
 */
package via.rider.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import singapore.lta.R;

public class HomePageFragment extends Fragment {
    public enum HomePageType{
        PAGE_ONE, PAGE_TWO, PAGE_THREE, PAGE_FOUR
    }
    private HomePageType pageType;
    private ImageView communityImage;

    private long pendingStartTime = 0;
    private long pendingEndTime = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home_page, container, false);

        communityImage = (ImageView) rootView.findViewById(R.id.ivPeopleCommunity);

        // Reads the page index from the arguments, using 0 when the key is absent; a value such as
        // 5 is then reset to 0 by the range check below.
        int pageNum = getArguments().getInt("page_number", 0);

        // out-of-range page numbers fall back to the first page
        if(pageNum >= HomePageType.values().length) pageNum = 0;

        pageType = HomePageType.values()[pageNum];

        switch (pageType){
            case PAGE_ONE:
                communityImage.setVisibility(View.GONE);
                break;
            case PAGE_TWO:
                communityImage.setVisibility(View.GONE);
                break;
            case PAGE_THREE:
                communityImage.setVisibility(View.GONE);
                break;
            case PAGE_FOUR:
                communityImage.setVisibility(View.VISIBLE);
                break;
        }

        return  rootView;
    }
}
