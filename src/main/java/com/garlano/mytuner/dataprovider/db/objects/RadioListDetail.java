/*
 * Holds one entry of a radio list, wrapping a greenDAO row that pairs a radio id with a list id
 * and a rank. Every accessor reads or writes the wrapped row directly.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDetail;

public class RadioListDetail {
    private final GDAORadioListDetail mDbRadioListDetail;

    public RadioListDetail(GDAORadioListDetail dao) {
        mDbRadioListDetail = dao;
    }

    public long getRank() {
        return mDbRadioListDetail.getRank();
    }
    public void setRank(long rank) {
        mDbRadioListDetail.setRank(rank);
    }
    public long getRadio() {
        return mDbRadioListDetail.getRadio();
    }
    public void setRadio(long radio) {
        mDbRadioListDetail.setRadio(radio);
    }
    public long getRadioList() {
        // Maps to the row's radio_list column.
        return mDbRadioListDetail.getRadio_list();
    }
    public void setRadioList(long radioList) {
        mDbRadioListDetail.setRadio_list(radioList);
    }
}
