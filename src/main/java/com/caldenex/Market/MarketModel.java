/*
 * Holds one market deal as plain strings: an id, the poster's phone, an address, a state, an
 * amount, a price and a creation time. Every field except id has a getter and a setter; id can
 * only be set. Nothing is parsed or checked, so a field that was never set stays null.
 */
package com.caldenex.Market;

public class MarketModel {
    private String id;
    private String phone;
    private String address;
    private String state;
    private String amount;
    private String price;
    private String createdAt;

    public void setId(String id) { this.id = id; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
}
