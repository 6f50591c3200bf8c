/*
 * Holds one ordered item's details as strings, including prices, costs and the date, each set once
 * by the constructor. Recycler_View_Adapter shows its name, price and image, plus the material and
 * design flags, where only the exact value "y" counts as requested.
 */
package telsato.durzoflint.telsato.Adapters;

public class Data {

    public String cartID;
    public String id;
    public String name;
    public String price;
    public String material;

    public String design;
    public String imageURL;

    public String materialCost;

    public String designCost;

    public String deliverySpeed;

    public String address;

    public String date;

    public Data(String cartID, String id, String name, String price, String material, String design, String imageURL, String materialCost, String designCost, String deliverySpeed, String address, String date) {
        this.cartID = cartID;
        this.id = id;
        this.name = name;
        this.price = price;
        this.material = material;
        this.design = design;
        this.imageURL = imageURL;
        this.materialCost = materialCost;
        this.designCost = designCost;
        this.deliverySpeed = deliverySpeed;
        this.address = address;
        this.date = date;
    }

}
