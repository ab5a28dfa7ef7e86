/*
 * Holds one row of the country table: id, name, code, a flag URL string and two boolean switches.
 * GDAOCountryDao stores the booleans as 0 or 1 integers. Boxed types let each column be NULL,
 * which comes back as null rather than false.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

/**
 * Entity mapped to table "country".
 */
public class GDAOCountry {

    private Long id;
    private String name;
    private String code;
    /**
     * Stored as plain text; nothing here checks its format.
     */
    private String flag_url;
    /**
     * Has three states: true, false, or null when the column is NULL.
     */
    private Boolean show_in_list;
    private Boolean use_states;

    public GDAOCountry() {
    }

    /**
     * Parameter order matches the table's column order, and GDAOCountryDao.readEntity relies on
     * that order.
     */
    public GDAOCountry(Long id, String name, String code, String flag_url, Boolean show_in_list, Boolean use_states) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.flag_url = flag_url;
        this.show_in_list = show_in_list;
        this.use_states = use_states;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFlag_url() {
        return flag_url;
    }

    public void setFlag_url(String flag_url) {
        this.flag_url = flag_url;
    }

    public Boolean getShow_in_list() {
        return show_in_list;
    }

    public void setShow_in_list(Boolean show_in_list) {
        this.show_in_list = show_in_list;
    }

    public Boolean getUse_states() {
        return use_states;
    }

    public void setUse_states(Boolean use_states) {
        this.use_states = use_states;
    }
}
