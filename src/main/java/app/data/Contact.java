/*
 * Holds an address split into street, address, city and zip, plus a rating that is a boxed Double
 * and may be null.
 */
package app.data;

public class Contact {
    public String city;
    public Double rating;
    public String street, address, zip;

    public Contact(String street, String address, String city, String zip, Double rating) {
        this.street = street;
        this.address = address;
        this.city = city;
        this.zip = zip;
        this.rating = rating;
    }
}
