/*
 * Key–value record with an optional row id and insert time, built through whichever constructor
 * matches the known fields.
 */
package com.norvavel.ebook.uxbook.data;

public class Sign {
    public Long id;
    public String key;
    public String value;
    public String inserttime;

    public Sign() {
    }

    /**
     * The id and inserttime fields stay null here, as they do in any constructor that does not
     * take them.
     */
    public Sign(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public Sign(Long id, String key, String value) {
        this.id = id;
        this.key = key;
        this.value = value;
    }

    public Sign(Long id, String key, String value,String inserttime) {
        this.id = id;
        this.key = key;
        this.value = value;
        this.inserttime=inserttime;
    }

    @Override
    public String toString() {
      return "Sign [id=" + id + ", key=" + key + ", value=" + value
          + ",inserttime=" + inserttime + "]";
    }


}
