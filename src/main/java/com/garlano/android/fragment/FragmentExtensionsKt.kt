/*
 * Provides Fragment helpers: viewBinding builds a FragmentViewBinding delegate, and
 * observeOnDestroyView runs a block whenever a view of the fragment is destroyed, by watching the
 * fragment's own lifecycle and hooking each view lifecycle owner it publishes.
 */
package com.garlano.android.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding

inline fun <T : ViewBinding> Fragment.viewBinding() =
        FragmentViewBinding<T>(this)

fun Fragment.observeOnDestroyView(block: () -> Unit) {
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            // Every new view lifecycle gets an observer that runs the block when that view is destroyed.
            viewLifecycleOwnerLiveData.observe(this@observeOnDestroyView) { viewLifecycleOwner ->
                viewLifecycleOwner?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                    override fun onDestroy(owner: LifecycleOwner) {
                        block()
                    }
                })
            }
        }

        override fun onDestroy(owner: LifecycleOwner) {
            // Once the fragment itself is destroyed, this observer is detached, so no further
            // onCreate callbacks can occur.
            this@observeOnDestroyView.lifecycle.removeObserver(this)
        }
    })
}
