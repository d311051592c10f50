/*
 * Wraps one image string; the empty constructor leaves it null.
 */
package prirario.main.model;

public class profile_image {
    String image;

    public profile_image() {

    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }


}
