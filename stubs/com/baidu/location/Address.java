// Stand-in for the Baidu location SDK's Address: the address of a BDLocation (null when unknown).
package com.baidu.location;

/**
 * Holds only the full address string; the real Address also splits it into parts such as province,
 * city and street.
 */
public class Address {
    public final String address;

    public Address(String address) { this.address = address; }
}
