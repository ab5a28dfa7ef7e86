/*
 * Reads the radio lists that have at least one entry in radio_list_detail, sorted by Ord and then
 * Name, and wraps each row as a RadioList. hasStates runs the same query only to test whether it
 * is empty.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioList;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDetail;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDetailDao;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * A named list of radios (the country's regions), ranked through radio_list_detail.
 */
public class RadioList {
    private final GDAORadioList mDbRadioList;

    private RadioList(GDAORadioList radioList) {
        mDbRadioList = radioList;
    }

    public long getId() {
        return mDbRadioList.getId();
    }

    public String getName() {
        return mDbRadioList.getName();
    }

    /** True when at least one list holds radios. */
    public static boolean hasStates(DaoSession session) {
        return !getAllWithRadios(session).isEmpty();
    }

    /** Lists that hold at least one radio, in their stored order. */
    public static List<RadioList> getAllWithRadios(DaoSession session) {
        // distinct() is needed because the join yields one row per detail entry; without it, a
        // list with three radios would appear three times.
        QueryBuilder<GDAORadioList> qb = session.getGDAORadioListDao().queryBuilder().distinct()
                .orderAsc(GDAORadioListDao.Properties.Ord, GDAORadioListDao.Properties.Name);
        // An inner join matching radio_list_detail's Radio_list to the list's Id drops lists that
        // have no detail rows.
        qb.join(GDAORadioListDao.Properties.Id, GDAORadioListDetail.class, GDAORadioListDetailDao.Properties.Radio_list);

        List<RadioList> result = new ArrayList<>();
        for (GDAORadioList radioList : qb.list()) {
            result.add(new RadioList(radioList));
        }
        return result;
    }
}
