/*
 * Pairs an interface's lowercase name with one of its address strings.
 */
package com.lordemex.mtp_alternative;

class net_ip {
    public String interface_name ;
    public String ip ;
}
