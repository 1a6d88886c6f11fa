package com.telsalix.hops.core;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers only; being abstract keeps it from being instantiated.
 */
public abstract class IpAddress 
{
    public static final String DEFAULT_IP = "127.0.0.1";
    private static final Logger LOGGER = LogManager.getLogger(IpAddress.class);
    
    /**
     * Get a string representation of a non local hosts IP address.
     * 
     * @return A string representation of a non local IP address.
     * @throws SocketException Thrown if there was a problem retrieving the IP address.
     */
    public static String getIPAddress() throws SocketException
    {
        // Returned when no interface offers a suitable address.
        String ipaddress = DEFAULT_IP;
        // Takes the first interface in NetworkInterface enumeration order; the order is not
        // controlled here.
        for (String possibleAddress : getHostAddresses())
        {
            if (isSuitableIPAddress(possibleAddress, false))
            {
                ipaddress = possibleAddress;
                break;
            }
        }
        
        return ipaddress;
    }
    
    /**
     * Validates whether the specified ip address is suitable: only IPv4 addresses are accepted,
     * and loopback (unless allowed), anylocal or multicast addresses are rejected.
     * 
     * @param ipaddress The ipaddress to validate.
     * @param allowLoopback whether loopback addresses are accepted.
     * @return true if suitable, false otherwise.
     */
    public static boolean isSuitableIPAddress(String ipaddress, boolean allowLoopback)
    {
        LOGGER.debug("Validating {}.", ipaddress);
        
        InetAddress ia = null;
        
        try
        {
            // A literal IP is parsed without any lookup. Any other text is resolved by name, and a
            // failed lookup gives false.
            ia = InetAddress.getByName(ipaddress);
        }
        catch (UnknownHostException e)
        {
            return false;
        }
        
        if (!(ia instanceof Inet4Address))
        {
            return false;
        }
        if (!allowLoopback && ia.isLoopbackAddress() || 
                ia.isAnyLocalAddress() || 
                ia.isMulticastAddress())
        {
            return false;
        }
        
        return true;
    }

    /**
     * List the first suitable IP address of each of the interfaces on this machine.
     * 
     * @param allowLoopback whether loopback addresses are accepted.
     * @return a list of all the host addresses.
     * @throws SocketException
     */
    public static List<String> getHostAddresses(boolean allowLoopback) throws SocketException
    {
        List<String> addressList = new ArrayList<String>();
        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
        
        while (e.hasMoreElements()) 
        {
            NetworkInterface n = e.nextElement();
            Enumeration<InetAddress> ee = n.getInetAddresses();
            while (ee.hasMoreElements()) 
            {
                InetAddress i = ee.nextElement();
                if (isSuitableIPAddress(i.getHostAddress(), allowLoopback))
                {
                    addressList.add(i.getHostAddress());
                    // Keeps at most one address per interface, the first suitable IPv4 one found.
                    break;
                }
            }
        }
        
        return addressList;
    }
    
    /**
     * List the first suitable IP address of each of the interfaces on this machine, skipping loopback.
     * 
     * @return a list of all the host addresses.
     * @throws SocketException
     */
    public static List<String> getHostAddresses() throws SocketException
    {
        return getHostAddresses(false);
    }
}
