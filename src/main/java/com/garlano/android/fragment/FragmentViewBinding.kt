package com.garlano.android.fragment

import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegate that holds a [ViewBinding] for the [Fragment] and clears it to null when the view is destroyed.
 * This avoids memory leaks in the Fragment.
 */
class FragmentViewBinding<T: ViewBinding>(fragment: Fragment) : ReadWriteProperty<Fragment, T> {
    private var binding: T? = null

    init {
        // Every destroyed view sets the binding back to null, so a binding from an old view never
        // outlives it.
        fragment.observeOnDestroyView { binding = null }
    }

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        // Copied into a local so the null check smart-casts; the property could change between
        // check and return.
        val binding = binding
        check(binding != null) {
            "${FragmentViewBinding::class.java.simpleName} must only be used while the view isn't destroyed"
        }
        return binding
    }

    /**
     * Must be assigned after each view is created, as onDestroyView clears it again.
     */
    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        binding = value
    }
}
