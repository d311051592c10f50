/*
 * Holds one wave as WebIn builds it from a records entry. Its first_name, jio_id, add_date and
 * wave_text are copied from the JSON strings and read back through getters.
 */
package prirario.main.model;

public class wave {
    String first_name, jio_id, add_date, wave_text;

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getJio_id() {
        return jio_id;
    }

    public void setJio_id(String jio_id) {
        this.jio_id = jio_id;
    }

    public String getAdd_date() {
        return add_date;
    }

    public void setAdd_date(String add_date) {
        this.add_date = add_date;
    }

    public String getWave_text() {
        return wave_text;
    }

    public void setWave_text(String wave_text) {
        this.wave_text = wave_text;
    }
}
