/*
 * Plain holder for one row of user_selected_entities, filled and read by
 * GDAOUserSelectedEntityDao. Every field is a boxed type so a NULL column stays null, and the
 * five-argument constructor takes the fields in column order.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

/**
 * Entity mapped to table "user_selected_entities".
 */
public class GDAOUserSelectedEntity {

    private Long id;
    private Integer type;
    private Integer subtype;
    private Long timestamp;
    /**
     * Value of the n_ord column; the DAO binds it with bindLong and reads it back with getInt.
     */
    private Integer n_ord;

    public GDAOUserSelectedEntity() {
    }

    public GDAOUserSelectedEntity(Long id, Integer type, Integer subtype, Long timestamp, Integer n_ord) {
        this.id = id;
        this.type = type;
        this.subtype = subtype;
        this.timestamp = timestamp;
        this.n_ord = n_ord;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getSubtype() {
        return subtype;
    }

    public void setSubtype(Integer subtype) {
        this.subtype = subtype;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getN_ord() {
        return n_ord;
    }

    public void setN_ord(Integer n_ord) {
        this.n_ord = n_ord;
    }
}
