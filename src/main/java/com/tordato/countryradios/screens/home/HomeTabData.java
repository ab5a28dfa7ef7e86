/*
 * Holds the name and type of one home-screen tab. It is Serializable, so it can be passed or saved
 * whole.
 */
package com.tordato.countryradios.screens.home;

import java.io.Serializable;

public class HomeTabData implements Serializable {

    public final String mName;

    public final String mTabType;

    public HomeTabData(String name, String tabType) {
        mName = name;
        mTabType = tabType;
    }

}
