/*
 * Orders navigation items by ascending rank. A pair that holds any other type counts as equal,
 * giving 0.
 */
package com.tordato.countryradios.base.adapters;

import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.Comparator;

public final class RankComparator implements Comparator<Object> {
    @Override
    public int compare(Object obj1, Object obj2) {
        if (obj1 instanceof NavigationEntityItem && obj2 instanceof NavigationEntityItem) {
            return (int) (((NavigationEntityItem) obj1).getRank() - ((NavigationEntityItem) obj2).getRank());
        } else {
            return 0;
        }
    }
}
