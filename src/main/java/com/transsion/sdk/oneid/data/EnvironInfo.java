/*
 * Captures network and locale details when constructed: the Wi-Fi interface's IPv4 address, the
 * DHCP server address, an encoded Wi-Fi hardware address, mobile country and network codes, a
 * short time-zone name, language and device name. Most sources are read in their own try blocks,
 * so a failure leaves that field at its empty-string default while the others still fill in. The
 * inherited toString turns the public fields into JSON.
 */
package com.transsion.sdk.oneid.data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import oneid.OneIdUtils;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

public class EnvironInfo extends OneBaseInfo implements Serializable {

    public String ipaddrv4 = "";
    public String dhcp = "";
    public String wifi_ap_mac = "";
    public String mcc = "";
    public String mnc = "";
    public String tz = "";
    public String lang = "";
    public String device_name = "";

    /**
     * Get environmental information
     */
    @SuppressLint("DefaultLocale")
    public EnvironInfo(Context cxt) {

        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            // Every interface named wlan0, compared case-insensitively, is scanned. Each
            // non-loopback IPv4 address overwrites the previous one, so the last one listed wins.
            while (en.hasMoreElements()) {
                NetworkInterface net = en.nextElement();
                if ("wlan0".equalsIgnoreCase(net.getName())) {
                    Enumeration<InetAddress> ips = net.getInetAddresses();
                    while (ips.hasMoreElements()) {
                        InetAddress ip = ips.nextElement();
                        if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                            ipaddrv4 = ip.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        try {
            WifiManager wifiManager = (WifiManager) cxt.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                // The first octet sits in the low byte. For example, 0x0101A8C0 becomes
                // 192.168.1.1.
                int address = dhcpInfo.serverAddress;
                // Converts an int to the IP that follows its rules
                dhcp = String.format("%d.%d.%d.%d", (address & 0xff),
                        (address >> 8 & 0xff), (address >> 16 & 0xff),
                        (address >> 24 & 0xff));
            }
        } catch (Exception e) {

        }

        try {
            Enumeration<NetworkInterface> networkinterfaces = NetworkInterface
                    .getNetworkInterfaces();
            for (; networkinterfaces.hasMoreElements(); ) {
                NetworkInterface netinterface = networkinterfaces.nextElement();
                if ("wlan0".equalsIgnoreCase(netinterface.getName())) {
                    // 获取网络硬件地址
                    byte[] address = netinterface.getHardwareAddress();
                    if (address != null) {
                        StringBuilder sb = new StringBuilder();
                        for (byte b : address) {
                            // Each byte becomes two uppercase hex digits and a colon; %X on a Byte
                            // treats negative values as unsigned.
                            sb.append(String.format("%02X:", b));
                        }

                        if (sb.length() > 0) {
                            // Drops the trailing colon before encoding. An empty address array
                            // leaves wifi_ap_mac empty.
                            sb.deleteCharAt(sb.length() - 1);
                            wifi_ap_mac = OneIdUtils.encodeMac(sb.toString());
                        }
                    }
                    // Stops at the first wlan0 match, whether or not it had a hardware address.
                    break;
                }
            }
        } catch (Exception e) {
        }


        mcc = OneIdUtils.getMcc(cxt);
        mnc = OneIdUtils.getMnc(cxt);

        try {
            // Uses the standard-time short name, for example "GMT+05:30". An AssertionError falls
            // back to the zero offset.
            tz = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        } catch (AssertionError e) {
            tz = "GMT+00:00";
        }
        // A bare "GMT" is rewritten so that a zero offset has the same +HH:MM shape as the others.
        if ("GMT".equals(tz)) {
            tz = "GMT+00:00";
        }

        lang = Locale.getDefault().getLanguage();

        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A device without Bluetooth gives a null adapter; the resulting exception is caught
            // and leaves the name empty.
            device_name = bluetoothAdapter.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(device_name)) {
            try {
                // Used only when the Bluetooth name is null or empty.
                device_name = Settings.Global.getString(cxt.getContentResolver(), "device_name");
            } catch (Exception ignored) {
            }
        }
    }

}
