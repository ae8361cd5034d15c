/*
 * Wraps an IP address string so it can be ordered by address value rather than by text. setIp
 * stores the text and derives a hex key of the address bytes for sort. compareTo resolves both
 * strings again on each call and compares their bytes. Both use InetAddress.getByName, so a host
 * name instead of a literal may trigger a name lookup.
 */
package com.intel.console.server.bean;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class IpString extends BaseBean implements Comparable<IpString> {
    private static final long serialVersionUID = -6001224241258392172L;

    private String ip;
    @Override
    public String toString(){
        return ip ==null? "": ip;
    }
    /**
     * Hex key derived from ip by setIp. setSort may overwrite it independently, and the no-arg
     * constructor leaves it empty.
     */
    private String sort = "";

    public IpString(String ip){
        setIp(ip);
    }

    public IpString() {
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
        sort = calculateSortIp(ip);
    }

    private static String calculateSortIp(String ip) {
        try {
            InetAddress inetAddress = InetAddress.getByName(ip);
            StringBuilder sb = new StringBuilder();
            for(byte i : inetAddress.getAddress()) {
                sb.append(String.format("%02X", i));
            }
            return sb.toString();
        } catch (UnknownHostException e) {
            return "";
        }
    }

    @Override
    public int compareTo(IpString otherIpString) {
        // A null argument or a null ip sorts first: any non-null ip is greater than one with a
        // null ip, and two null ips are equal.
        if((otherIpString == null) || (this.ip != null && otherIpString.ip == null)){
            return 1;
        } else if(this.ip == null) {
            return otherIpString.ip == null ? 0 : -1;
        }

        try {
            InetAddress thisInetAddr = InetAddress.getByName(this.ip);
            InetAddress otherInetAddr = InetAddress.getByName(otherIpString.ip);
            byte[] thisAddr = thisInetAddr.getAddress();
            byte[] otherAddr = otherInetAddr.getAddress();
            // IPv4-compatible IPv6 addresses are compared by their last four bytes, like IPv4 addresses.

            if (thisInetAddr instanceof Inet6Address) {
                if (((Inet6Address) thisInetAddr).isIPv4CompatibleAddress()) {
                    thisAddr = Arrays.copyOfRange(thisAddr, thisAddr.length - 4, thisAddr.length);
                }
            }
            if (otherInetAddr instanceof Inet6Address) {
                if (((Inet6Address) otherInetAddr).isIPv4CompatibleAddress()) {
                    otherAddr = Arrays.copyOfRange(otherAddr, otherAddr.length - 4, otherAddr.length);
                }
            }

            // A 4-byte IPv4 address sorts before a 16-byte IPv6 one, e.g. returning 4 - 16 = -12.
            if (thisAddr.length != otherAddr.length) {
                return thisAddr.length - otherAddr.length;
            }

            for (int iii = 0; iii < thisAddr.length; iii++) {
                if (thisAddr[iii] != otherAddr[iii]) {
                    return (thisAddr[iii] & 0xFF) - (otherAddr[iii] & 0xFF);
                }
            }
        } catch (UnknownHostException e) {
            // If either string cannot be resolved, the two are treated as equal.
            return 0;
        }
        // Reached only when all bytes match, so different spellings of the same address are
        // ordered by their text.
        return this.ip.compareTo(otherIpString.ip);
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
