/*
 * Data holder for one membership plan: an id, a days value and two price pairs, all strings behind
 * getters and setters. Any parsing into numbers is left to callers.
 */
package prirario.main.model;

public class upgrade {
    String membership_id,days,price,price_without_rs;
    /**
     * A second price pair kept alongside price and price_without_rs. These accessors never convert
     * between the two pairs.
     */
    String US_price_without_rs;
    String Us_price;

    public String getMembership_id() {
        return membership_id;
    }

    public void setMembership_id(String membership_id) {
        this.membership_id = membership_id;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPrice_without_rs() {
        return price_without_rs;
    }

    public void setPrice_without_rs(String price_without_rs) {
        this.price_without_rs = price_without_rs;
    }

    public String getUS_price_without_rs() {
        return US_price_without_rs;
    }

    public void setUS_price_without_rs(String US_price_without_rs) {
        this.US_price_without_rs = US_price_without_rs;
    }

    public String getUs_price() {
        return Us_price;
    }

    public void setUs_price(String us_price) {
        Us_price = us_price;
    }


}
