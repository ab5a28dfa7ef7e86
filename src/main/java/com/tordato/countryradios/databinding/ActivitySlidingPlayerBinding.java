/*
 * Turns the activity_sliding_player layout into one object holding the player's views. inflate
 * builds the tree with LayoutInflater, optionally adds it to a parent, and hands the root to bind.
 * bind searches the root for each required id in a fixed order and wraps the two included layouts
 * in their own binding classes. It stops at the first required id not found and throws an
 * exception naming that id's resource. Three views are looked up without a check and may be null,
 * depending on which layout variant was inflated.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlano.ituner.ui.view.SquareImageView;
import com.tordato.countryradios.R;

/**
 * Every field is final and set once by the constructor, so a binding reflects the view tree as it
 * was when bind ran.
 */
public final class ActivitySlidingPlayerBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootView;

    @NonNull
    public final IncludeClockModeBinding clockMode;

    @NonNull
    public final ImageButton ibSpAlarm;

    @NonNull
    public final MediaRouteButton ibSpChromecast;

    @NonNull
    public final ImageView ibSpDetailLoading;

    @NonNull
    public final ImageButton ibSpDetailPlay;

    @NonNull
    public final ImageButton ibSpIconClose;

    @NonNull
    public final ImageButton ibSpStationFavs;

    @NonNull
    public final ImageButton ibSpStationShare;

    @NonNull
    public final SquareImageView ivSpArtwork;

    @NonNull
    public final SquareImageView ivSpStation;

    @NonNull
    public final ImageView ivVolumeDown;

    @NonNull
    public final ImageView ivVolumeUp;

    @NonNull
    public final LinearLayout llStationControls;

    @NonNull
    public final LinearLayout llTitleSubtitle;

    @NonNull
    public final LinearLayout llVolumeControls;

    /**
     * May be null when the inflated layout variant has no parent_center_horizontal view, so read
     * it with a null check.
     */
    @Nullable
    public final Guideline parentCenterHorizontal;

    /**
     * Same as the horizontal guideline: null when the variant lacks parent_center_vertical.
     */
    @Nullable
    public final Guideline parentCenterVertical;

    /**
     * Nested binding built from the included player_background root, the same way as clockMode.
     */
    @NonNull
    public final IncludePlayerBackgroundBlurredBinding playerBackground;

    @NonNull
    public final RelativeLayout rlImageContainer;

    /**
     * Null unless the inflated variant contains rl_landscape_metadata; bind does not require it.
     */
    @Nullable
    public final RelativeLayout rlLandscapeMetadata;

    @NonNull
    public final SeekBar sbPlayableProgress;

    @NonNull
    public final SeekBar sbVolume;

    @NonNull
    public final LinearLayout songInfoWrapper;

    @NonNull
    public final LinearLayout spRlProgressContainer;

    @NonNull
    public final FrameLayout spinningAdContainer;

    @NonNull
    public final TextView tvDuration;

    @NonNull
    public final TextView tvElapsed;

    @NonNull
    public final TextView tvSpDetailSongTitle;

    @NonNull
    public final TextView tvSpDetailSubtitle;

    @NonNull
    public final TextView tvSpDetailTitle;

    /**
     * Only assigns fields in parameter order and does no null checks itself, so bind is where the
     * required views are verified before this runs.
     */
    public ActivitySlidingPlayerBinding(@NonNull FrameLayout rootView,
            @NonNull IncludeClockModeBinding clockMode, @NonNull ImageButton ibSpAlarm,
            @NonNull MediaRouteButton ibSpChromecast, @NonNull ImageView ibSpDetailLoading,
            @NonNull ImageButton ibSpDetailPlay, @NonNull ImageButton ibSpIconClose,
            @NonNull ImageButton ibSpStationFavs, @NonNull ImageButton ibSpStationShare,
            @NonNull SquareImageView ivSpArtwork, @NonNull SquareImageView ivSpStation,
            @NonNull ImageView ivVolumeDown, @NonNull ImageView ivVolumeUp,
            @NonNull LinearLayout llStationControls, @NonNull LinearLayout llTitleSubtitle,
            @NonNull LinearLayout llVolumeControls, @Nullable Guideline parentCenterHorizontal,
            @Nullable Guideline parentCenterVertical,
            @NonNull IncludePlayerBackgroundBlurredBinding playerBackground,
            @NonNull RelativeLayout rlImageContainer, @Nullable RelativeLayout rlLandscapeMetadata,
            @NonNull SeekBar sbPlayableProgress, @NonNull SeekBar sbVolume,
            @NonNull LinearLayout songInfoWrapper, @NonNull LinearLayout spRlProgressContainer,
            @NonNull FrameLayout spinningAdContainer, @NonNull TextView tvDuration,
            @NonNull TextView tvElapsed, @NonNull TextView tvSpDetailSongTitle,
            @NonNull TextView tvSpDetailSubtitle, @NonNull TextView tvSpDetailTitle) {
        this.rootView = rootView;
        this.clockMode = clockMode;
        this.ibSpAlarm = ibSpAlarm;
        this.ibSpChromecast = ibSpChromecast;
        this.ibSpDetailLoading = ibSpDetailLoading;
        this.ibSpDetailPlay = ibSpDetailPlay;
        this.ibSpIconClose = ibSpIconClose;
        this.ibSpStationFavs = ibSpStationFavs;
        this.ibSpStationShare = ibSpStationShare;
        this.ivSpArtwork = ivSpArtwork;
        this.ivSpStation = ivSpStation;
        this.ivVolumeDown = ivVolumeDown;
        this.ivVolumeUp = ivVolumeUp;
        this.llStationControls = llStationControls;
        this.llTitleSubtitle = llTitleSubtitle;
        this.llVolumeControls = llVolumeControls;
        this.parentCenterHorizontal = parentCenterHorizontal;
        this.parentCenterVertical = parentCenterVertical;
        this.playerBackground = playerBackground;
        this.rlImageContainer = rlImageContainer;
        this.rlLandscapeMetadata = rlLandscapeMetadata;
        this.sbPlayableProgress = sbPlayableProgress;
        this.sbVolume = sbVolume;
        this.songInfoWrapper = songInfoWrapper;
        this.spRlProgressContainer = spRlProgressContainer;
        this.spinningAdContainer = spinningAdContainer;
        this.tvDuration = tvDuration;
        this.tvElapsed = tvElapsed;
        this.tvSpDetailSongTitle = tvSpDetailSongTitle;
        this.tvSpDetailSubtitle = tvSpDetailSubtitle;
        this.tvSpDetailTitle = tvSpDetailTitle;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        // Returns the same view bind received, typed as the layout's FrameLayout root.
        return rootView;
    }

    @NonNull
    public static ActivitySlidingPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing no parent means the root's layout_* attributes are not turned into layout
        // params; the three-argument form with a parent keeps them.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySlidingPlayerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed so layout params are generated from it, but attach stays false so
        // the returned view is the layout root that bind expects.
        View root = inflater.inflate(R.layout.activity_sliding_player, parent, false);
        // Requires a non-null parent when attachToParent is true; otherwise addView is called on
        // null and throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind does all the view checks, so inflate fails in the same way bind does when the
        // layout lacks a required id.
        return bind(root);
    }

    @NonNull
    public static ActivitySlidingPlayerBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so it is still readable after a break.
        int id;
        // Each required lookup sets id first, so when one returns null the break leaves id
        // pointing at that view and the code after the block reports it. Example: if
        // ib_sp_chromecast is absent, the alarm button is found, id becomes R.id.ib_sp_chromecast,
        // the break skips all later lookups, and the exception names that id.
        missingId: {
            id = R.id.clock_mode;
            // findChildViewById searches the children of rootView for the id and returns null when
            // none match; the generic return type is taken from the variable, so a view of an
            // unrelated class with this id fails with ClassCastException.
            View clockMode = ViewBindings.findChildViewById(rootView, id);
            if (clockMode == null) {
                break missingId;
            }
            // The included root is converted to its nested binding as soon as it is found, before
            // the remaining lookups run.
            IncludeClockModeBinding binding_clockMode = IncludeClockModeBinding.bind(clockMode);

            id = R.id.ib_sp_alarm;
            ImageButton ibSpAlarm = ViewBindings.findChildViewById(rootView, id);
            if (ibSpAlarm == null) {
                break missingId;
            }

            id = R.id.ib_sp_chromecast;
            MediaRouteButton ibSpChromecast = ViewBindings.findChildViewById(rootView, id);
            if (ibSpChromecast == null) {
                break missingId;
            }

            id = R.id.ib_sp_detail_loading;
            ImageView ibSpDetailLoading = ViewBindings.findChildViewById(rootView, id);
            if (ibSpDetailLoading == null) {
                break missingId;
            }

            id = R.id.ib_sp_detail_play;
            ImageButton ibSpDetailPlay = ViewBindings.findChildViewById(rootView, id);
            if (ibSpDetailPlay == null) {
                break missingId;
            }

            id = R.id.ib_sp_icon_close;
            ImageButton ibSpIconClose = ViewBindings.findChildViewById(rootView, id);
            if (ibSpIconClose == null) {
                break missingId;
            }

            id = R.id.ib_sp_station_favs;
            ImageButton ibSpStationFavs = ViewBindings.findChildViewById(rootView, id);
            if (ibSpStationFavs == null) {
                break missingId;
            }

            id = R.id.ib_sp_station_share;
            ImageButton ibSpStationShare = ViewBindings.findChildViewById(rootView, id);
            if (ibSpStationShare == null) {
                break missingId;
            }

            id = R.id.iv_sp_artwork;
            SquareImageView ivSpArtwork = ViewBindings.findChildViewById(rootView, id);
            if (ivSpArtwork == null) {
                break missingId;
            }

            id = R.id.iv_sp_station;
            SquareImageView ivSpStation = ViewBindings.findChildViewById(rootView, id);
            if (ivSpStation == null) {
                break missingId;
            }

            id = R.id.iv_volume_down;
            ImageView ivVolumeDown = ViewBindings.findChildViewById(rootView, id);
            if (ivVolumeDown == null) {
                break missingId;
            }

            id = R.id.iv_volume_up;
            ImageView ivVolumeUp = ViewBindings.findChildViewById(rootView, id);
            if (ivVolumeUp == null) {
                break missingId;
            }

            id = R.id.ll_station_controls;
            LinearLayout llStationControls = ViewBindings.findChildViewById(rootView, id);
            if (llStationControls == null) {
                break missingId;
            }

            id = R.id.ll_title_subtitle;
            LinearLayout llTitleSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (llTitleSubtitle == null) {
                break missingId;
            }

            id = R.id.ll_volume_controls;
            LinearLayout llVolumeControls = ViewBindings.findChildViewById(rootView, id);
            if (llVolumeControls == null) {
                break missingId;
            }

            // Only present in some layout variants, so these may be null.
            Guideline parentCenterHorizontal = ViewBindings.findChildViewById(rootView, R.id.parent_center_horizontal);

            // Looked up with the id constant directly rather than through id, so an absent
            // guideline leaves id unchanged and never triggers the missing-view exception.
            Guideline parentCenterVertical = ViewBindings.findChildViewById(rootView, R.id.parent_center_vertical);

            id = R.id.player_background;
            // Kept as a plain View because only the nested binding built from it is stored, not
            // the include root itself.
            View playerBackground = ViewBindings.findChildViewById(rootView, id);
            if (playerBackground == null) {
                break missingId;
            }
            // Second included layout, wrapped like clock_mode once its root view is found.
            IncludePlayerBackgroundBlurredBinding binding_playerBackground = IncludePlayerBackgroundBlurredBinding.bind(playerBackground);

            id = R.id.rl_image_container;
            RelativeLayout rlImageContainer = ViewBindings.findChildViewById(rootView, id);
            if (rlImageContainer == null) {
                break missingId;
            }

            // Optional like the guidelines: no null check, and id is not reassigned, so the next
            // required lookup starts fresh.
            RelativeLayout rlLandscapeMetadata = ViewBindings.findChildViewById(rootView, R.id.rl_landscape_metadata);

            id = R.id.sb_playable_progress;
            SeekBar sbPlayableProgress = ViewBindings.findChildViewById(rootView, id);
            if (sbPlayableProgress == null) {
                break missingId;
            }

            id = R.id.sb_volume;
            SeekBar sbVolume = ViewBindings.findChildViewById(rootView, id);
            if (sbVolume == null) {
                break missingId;
            }

            id = R.id.song_info_wrapper;
            LinearLayout songInfoWrapper = ViewBindings.findChildViewById(rootView, id);
            if (songInfoWrapper == null) {
                break missingId;
            }

            id = R.id.sp_rl_progress_container;
            LinearLayout spRlProgressContainer = ViewBindings.findChildViewById(rootView, id);
            if (spRlProgressContainer == null) {
                break missingId;
            }

            // Required like the others, so a layout variant without spinning_ad_container fails to
            // bind.
            id = R.id.spinning_ad_container;
            FrameLayout spinningAdContainer = ViewBindings.findChildViewById(rootView, id);
            if (spinningAdContainer == null) {
                break missingId;
            }

            id = R.id.tv_duration;
            TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
            if (tvDuration == null) {
                break missingId;
            }

            id = R.id.tv_elapsed;
            TextView tvElapsed = ViewBindings.findChildViewById(rootView, id);
            if (tvElapsed == null) {
                break missingId;
            }

            id = R.id.tv_sp_detail_song_title;
            TextView tvSpDetailSongTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvSpDetailSongTitle == null) {
                break missingId;
            }

            id = R.id.tv_sp_detail_subtitle;
            TextView tvSpDetailSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvSpDetailSubtitle == null) {
                break missingId;
            }

            // Last required lookup; the order of checks only decides which id is reported when
            // several are missing.
            id = R.id.tv_sp_detail_title;
            TextView tvSpDetailTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvSpDetailTitle == null) {
                break missingId;
            }

            // Reached only when every required lookup succeeded; the cast requires the layout root
            // to be a FrameLayout, and the argument order must match the constructor's parameter
            // list.
            return new ActivitySlidingPlayerBinding((FrameLayout) rootView, binding_clockMode,
                    ibSpAlarm, ibSpChromecast, ibSpDetailLoading, ibSpDetailPlay, ibSpIconClose,
                    ibSpStationFavs, ibSpStationShare, ivSpArtwork, ivSpStation, ivVolumeDown,
                    ivVolumeUp, llStationControls, llTitleSubtitle, llVolumeControls,
                    parentCenterHorizontal, parentCenterVertical, binding_playerBackground,
                    rlImageContainer, rlLandscapeMetadata, sbPlayableProgress, sbVolume,
                    songInfoWrapper, spRlProgressContainer, spinningAdContainer, tvDuration,
                    tvElapsed, tvSpDetailSongTitle, tvSpDetailSubtitle, tvSpDetailTitle);
        }
        // getResourceName gives the package-qualified name of the id found missing, for example
        // one ending in id/tv_duration when that was the failing lookup.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
