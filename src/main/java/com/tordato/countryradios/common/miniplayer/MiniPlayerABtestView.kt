/*
 * A custom FrameLayout mini player that inflates its layout binding into itself while it is being
 * constructed and exposes the inflated child views as public properties. Callers drive two
 * animation views for loading and playing, where starting one resets the other. They can also fade
 * an error group in, which then fades out again on its own, and swap the drawables of the play,
 * favorite and pro buttons.
 */
package com.tordato.countryradios.common.miniplayer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.viewbinding.ViewBinding
import com.garlano.android.inflater
import com.garlano.android.view.fadeIn
import com.garlano.android.view.fadeOut
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.CrFragmentMiniplayerV2Binding

class MiniPlayerABtestView
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    // injectView runs during property initialization, so the layout is inflated and attached
    // before the public view properties below read from the binding; a null from the cast makes
    // those reads throw.
    private val binding: CrFragmentMiniplayerV2Binding? = injectView() as? CrFragmentMiniplayerV2Binding

    val root: ViewGroup = binding!!.root
    val hasPlayableGroup: Group = binding!!.hasPlayableGroup
    val playableIcon: ImageView = binding!!.ivPlayableIcon
    val ibIconMore: ImageButton = binding!!.ibIconMore
    val ibIconPlay: ImageButton = binding!!.ibIconPlay
    val ibIconFav: ImageButton = binding!!.ibIconFav
    val ibIconPro: ImageButton = binding!!.ibIconPro
    val tvTitle: TextView = binding!!.tvTitle
    val tvSubtitle: TextView = binding!!.tvSubtitle

    fun startLoadingNewItemAnimation() {
        binding?.apply {
            // Starting the loading animation resets the playing bars to their off state, so the
            // two animations never run together.
            animPlayStartedOnce.playAnimation()
            stopPlayingSoundAnimation() // stop any other animation
        }
    }

    fun stopLoadingNewItemAnimation() {
        binding?.apply {
            animPlayStartedOnce.cancelAnimation()
            // Setting progress to 0 returns to the first frame, so the next start plays from the
            // beginning.
            animPlayStartedOnce.progress = 0f
        }
    }

    fun startPlayingSoundAnimation() {
        binding?.apply {
            animIsPlayingSuccess.setAnimation(R.raw.miniplayer_bars_on)
            animIsPlayingSuccess.playAnimation()
            stopLoadingNewItemAnimation() // stop any other animation
        }
    }

    fun stopPlayingSoundAnimation() {
        binding?.apply {
            animIsPlayingSuccess.cancelAnimation()
            animIsPlayingSuccess.progress = 0f
            // The off resource is loaded after the reset, and startPlayingSoundAnimation swaps
            // back to the on resource before it plays.
            animIsPlayingSuccess.setAnimation(R.raw.miniplayer_bars_off)
        }
    }

    fun stopAllPlayAnimations() {
        stopLoadingNewItemAnimation()
        stopPlayingSoundAnimation()
    }

    fun showErrorAnimation() {
        binding?.apply {
            // clearAnimation drops any running fade, so repeated errors restart the sequence
            // instead of overlapping.
            groupPlayerError.clearAnimation()
            groupPlayerError.fadeIn(root)
            {
                // A 3000 ms delay keeps the error group visible for about three seconds before it
                // fades out.
                groupPlayerError.fadeOut(root, startDelayMs = 3000)
            }
        }
    }

    fun hideErrorAnimation() {
        binding?.apply {
            groupPlayerError.clearAnimation()
            groupPlayerError.fadeOut(root)
        }
    }

    fun changePlayPauseIcon(showPause: Boolean) {
        binding?.ibIconPlay?.setImageResource(if (showPause) R.drawable.icon_player_pause else R.drawable.icon_player_play)
    }

    fun changeIsFavoriteIcon(isFavorite: Boolean) {
        binding?.ibIconFav?.setImageResource(if (isFavorite) R.drawable.icon_player_favorite_yes_v2 else R.drawable.icon_player_favorite_no_v2) // update icon
    }

    fun changeAdsIcon(equalizer: Boolean) {
        binding!!.apply {
            val context = root.context
            if (equalizer) {
                // show equalizer
                ibIconPro.setImageResource(R.drawable.player_mini_equalizer)
                ibIconPro.contentDescription = context.getString(R.string.TRANS_EQUALIZER)
                ibIconPro.visibility = View.VISIBLE
            } else {
                // This branch leaves visibility unchanged, so a button made VISIBLE by an earlier
                // equalizer call stays visible.
                ibIconPro.setImageResource(R.drawable.icon_player_remove_ads_v2)
                ibIconPro.contentDescription = context.getString(R.string.TRANS_PREF_PRO)
            }
        }
    }


    fun injectView(): ViewBinding {
        // Passing true for attachToParent adds the inflated root as a child of this FrameLayout.
        return CrFragmentMiniplayerV2Binding.inflate(context.inflater, this, true)
    }
}
