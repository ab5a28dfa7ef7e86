/*
 * Sorts navigation items by title, ignoring letter case, ascending or descending. A pair that
 * holds any other type gives 0.
 */
package com.tordato.countryradios.base.adapters;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.Comparator;

public final class TitleComparator implements Comparator<Object> {
    public final Context context;
    public final boolean isOrderAsc;

    public TitleComparator(Context context, boolean isOrderAsc) {
        this.context = context;
        this.isOrderAsc = isOrderAsc;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        if (obj1 instanceof NavigationEntityItem && obj2 instanceof NavigationEntityItem) {
            // The Context is passed in because getTitle needs it to build each title.
            final String s1 = ((NavigationEntityItem) obj1).getTitle(context).toString().toLowerCase();
            final String s2 = ((NavigationEntityItem) obj2).getTitle(context).toString().toLowerCase();
            // Flipping the sign reverses the order, so "b" versus "a" gives a positive result when
            // ascending and a negative one when descending.
            return s1.compareTo(s2) * (isOrderAsc ? 1 : -1);
        }
        return 0;
    }
}
