/*
 * Builds one page per banner for a ViewPager. instantiateItem inflates the page, loads its
 * picture, sets its title and wires the tap, then adds the page to the container and returns the
 * page itself as the key. isViewFromObject and destroyItem both rely on that key being the view.
 * The banner list is read by position, so the pager must be told of any change to it.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.async.model.Banner;

import com.downloader.myanmarmusic.R;
import com.downloader.myanmarmusic.SongByCatActivity;

import java.util.ArrayList;

/**
 * The home banners, one page each with its picture and title. A tap opens the banner's songs.
 */
public class BannerPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<Banner> banners;

    public BannerPagerAdapter(Context context, ArrayList<Banner> banners) {
        this.context = context;
        this.banners = banners;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Banner banner = banners.get(position);
        // Inflated without attaching, because the page is added to the container by hand below.
        View page = LayoutInflater.from(context).inflate(R.layout.item_banner, container, false);
        RowHolder.loadPicture((ImageView) page.findViewById(R.id.iv_banner_picture), banner.getImage());
        ((TextView) page.findViewById(R.id.tv_banner_title)).setText(banner.getName());
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SongByCatActivity.class);
                // The type extra is the localized banner string, so the receiving screen must
                // compare it against the same resource.
                intent.putExtra("type", context.getString(R.string.banner));
                intent.putExtra("id", banner.getId());
                intent.putExtra("name", banner.getName());
                intent.putExtra("songs", banner.getSongs());
                context.startActivity(intent);
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page returned by instantiateItem, so it can be removed as a view.
        container.removeView((View) object);
    }
}
