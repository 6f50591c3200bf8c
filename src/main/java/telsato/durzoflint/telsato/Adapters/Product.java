/*
 * Holds a product's id, title, price and image URL as strings, set by the constructor.
 */
package telsato.durzoflint.telsato.Adapters;

public class Product {

    public String id, title, price, imageURL;

    public Product(String id, String title, String price, String imageURL) {
        this.id = id;
        this.title = title;
        this.price = price;
        this.imageURL = imageURL;
    }

}
