/*
 * Holds one profile shown in the encounter flow: ids, name, picture, place, date of birth, online
 * flag and membership. Each is set from outside and read back through its getter.
 */
package prirario.main.model;

public class encounter_list {
    /**
     * All ten values are Strings that start as null. dob is kept as text exactly as it was set, so
     * any date arithmetic must parse it first. The fields are package-private and visible to the
     * rest of the model package.
     */
    String user_id, jio_id, first_name, last_name, user_image, city, country, dob, online, IsMember;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getJio_id() {
        return jio_id;
    }

    public void setJio_id(String jio_id) {
        this.jio_id = jio_id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getUser_image() {
        return user_image;
    }

    public void setUser_image(String user_image) {
        this.user_image = user_image;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getOnline() {
        return online;
    }

    public void setOnline(String online) {
        this.online = online;
    }

    public String getIsMember() {
        return IsMember;
    }

    public void setIsMember(String IsMember) {
        this.IsMember = IsMember;
    }
}
