package com.om.freevpn.proxy.azavpn.org;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RandomTokenGenerator {
    private static SecureRandom random = new SecureRandom();
    public String nextToken() {
        return new BigInteger(130, random).toString(32);
    }
}
