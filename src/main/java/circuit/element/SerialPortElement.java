/*
 * Describes a serial-port part whose editable settings switch between a Bluetooth group and a USB
 * group. Each createProperties call builds a fresh registry. The first call on an instance offers
 * every setting; later calls offer only the group for the port type chosen through the PortType
 * setting. The choice setters store the chosen text and also translate it into the SerialOptions
 * mode fields, which the hasXOnUsb checks read together with the line flags. The USB port list
 * comes from the Android UsbManager through SimulatorService.instance.
 */
package circuit.element;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.util.PaintUtil;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SerialPortElement extends PowerGroundComponent {
    /**
     * MAC address text for a Bluetooth connection. It is offered on the first registry build, or
     * later when the part is not a server.
     */
    public StringAttributeValue macAddress;
    /**
     * Raw text chosen for each setting. portType, parity and flowControl are also parsed into the
     * mode fields below, while port and baudRate are kept only as text.
     */
    public StringAttributeValue port, baudRate, portType, parity, flowControl;
    /**
     * Each flag is read and written through its own BooleanProperty. The hasXOnUsb checks use the
     * enabled field of the line flags.
     */
    public BooleanValue
            isServer, hasDtr, hasDsr, hasRts, hasCts, hasRi, hasDcd, hasBreak, hasBreakInterrupt;
    /**
     * These three modes change only when their setter recognises the chosen text, so unknown text
     * keeps the previous mode. Before any recognised choice, each mode stays null.
     */
    public SerialOptions.PortType portTypeMode;
    public SerialOptions.FlowControl flowControlMode;
    public SerialOptions.Parity parityMode;
    /**
     * The setters range-check these values: interfaceNumber -1 to 255, dataBits 5 to 8, stopBits 1
     * to 2.
     */
    public int interfaceNumber, dataBits, stopBits;
    /**
     * False until the first createProperties call on this instance finishes. While it is false,
     * that call registers the settings for both port types.
     */
    public boolean settingsApplied;
    /**
     * Instance fields that each createProperties call rebuilds whenever it includes them.
     */
    public ChoiceParam macAddressSetting, portSetting;
    /**
     * These static settings, like those on the next line, are reassigned by every createProperties
     * call on any instance, so they refer to the objects from the most recent call.
     */
    public static ChoiceParam baudRateSetting, portTypeSetting;
    public static IntegerParam interfaceNumberSetting, dataBitsSetting, stopBitsSetting;

    // Runs the base registration once at class load; the registry itself is not kept.
    static {
        new PropertyRegistry() {{
            addPowerGroundNets(this);
        }};
    }

    /**
     * Lists each attached USB device as its device name followed by its product name in
     * parentheses, in the device map's iteration order. It also logs each device's vendor id,
     * product id, manufacturer and product name. SimulatorService.instance must be non-null when
     * this is called; the port getter checks that before calling it.
     */
    public static List<String> listUsbPorts() {
        ArrayList<String> names = new ArrayList();
        UsbManager manager = (UsbManager) SimulatorService.instance.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        for (Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
            UsbDevice device = entry.getValue();
            // The first space separates the device name from the rest of the entry, and the port
            // setting below relies on this when parsing entries back.
            String name = device.getDeviceName() + " (" + device.getProductName() + ")";
            names.add(name);
            // A line is logged for every device on every call, and the port getter calls this on
            // each read.
            SimulatorService.instance.logger.log(
                    PaintUtil.newBuilder("vendorId = ").append(device.getVendorId())
                            .append(" productId = ").append(device.getProductId())
                            .append(" manufacturerName = ").append(device.getManufacturerName())
                            .append(" productName = ").append(device.getProductName())
                            .toString()
            );
        }
        return names;
    }

    /**
     * Fixed label used as the part's displayed value. The getter always returns a new "Serial
     * Port" value and the setter ignores its input, so the value cannot be changed through this
     * property.
     */
    public static ChoiceParam valueSetting = new ChoiceParam("Value", "", "value") {
        @Override
        public StringAttributeValue getValueObject(Part element) {
            SerialPortElement self = (SerialPortElement) element;
            return new StringAttributeValue("Serial Port");
        }

        @Override
        public void setValueObject(Part element, StringAttributeValue value) {
        }
    };

    @Override
    public ElementProperty valueProperty() {
        return valueSetting;
    }

    /**
     * Each hasXOnUsb check is true only when its line flag is enabled and the port type mode is
     * USB. A Bluetooth or unset mode gives false whatever the flag says.
     */
    public boolean hasDsrOnUsb() {
        return hasDsr.enabled && (portTypeMode == SerialOptions.PortType.USB);
    }

    public boolean hasCtsOnUsb() {
        return hasCts.enabled && (portTypeMode == SerialOptions.PortType.USB);
    }

    public boolean hasDcdOnUsb() {
        return hasDcd.enabled && (portTypeMode == SerialOptions.PortType.USB);
    }

    public boolean hasRiOnUsb() {
        return hasRi.enabled && (portTypeMode == SerialOptions.PortType.USB);
    }

    public boolean hasDtrOnUsb() {
        return hasDtr.enabled && (portTypeMode == SerialOptions.PortType.USB);
    }

    public boolean hasRtsOnUsb() {
        return hasRts.enabled && (portTypeMode == SerialOptions.PortType.USB);
    }

    public boolean hasBreakOnUsb() {
        return hasBreak.enabled && (portTypeMode == SerialOptions.PortType.USB);
    }

    public boolean hasBreakInterruptOnUsb() {
        return hasBreakInterrupt.enabled && (portTypeMode == SerialOptions.PortType.USB);
    }

    @Override
    public PropertyRegistry createProperties() {
        // A new registry is built on each call, and the settings it holds reflect settingsApplied,
        // portTypeMode and isServer at build time.
        return new PropertyRegistry() {
            {
                // Power and ground nets come first. The port type choice is always present, so the
                // user can switch between the two groups.
                addPowerGroundNets(this);

                portTypeSetting = new ChoiceParam("PortType", "usb", "port type") {
                    @Override
                    public StringAttributeValue getValueObject(Part element) {
                        SerialPortElement self = (SerialPortElement) element;
                        return self.portType;
                    }

                    @Override
                    public void setValueObject(Part element, StringAttributeValue value) {
                        SerialPortElement self = (SerialPortElement) element;
                        self.portType = value;
                        SerialOptions.PortType portTypeMode = null;
                        // The text is trimmed and upper-cased with the English locale, so " usb "
                        // and "Usb" both select USB. Any other text is still stored in portType
                        // but leaves portTypeMode as it was.
                        switch (value.displayText.toUpperCase(Locale.ENGLISH).trim()) {
                            case "USB":
                                portTypeMode = SerialOptions.PortType.USB;
                                break;
                            case "BLUETOOTH":
                                portTypeMode = SerialOptions.PortType.Bluetooth;
                                break;
                        }
                        if (portTypeMode != null) {
                            self.portTypeMode = portTypeMode;
                        }
                    }

                    @Override
                    public List<String> getOptions(Part element) {
                        return Arrays.asList("bluetooth", "usb");
                    }
                };
                // Per-build settings go into the registry's properties map by key, while the
                // shared static settings below go through register.
                properties.put(portTypeSetting.key, portTypeSetting);

                // The server flag is offered on the first build, or when the mode is Bluetooth.
                // The MAC address joins it on the first build or when the part is not a server.
                // Example: after the first build, with mode Bluetooth and isServer enabled, this
                // block adds only IsServer.
                if (!settingsApplied || portTypeMode == SerialOptions.PortType.Bluetooth) {
                    register(isServerSetting);
                    if (!settingsApplied || !isServer.enabled) {
                        macAddressSetting = new ChoiceProperty("MacAddress", "MAC Address", "", "MAC address") {
                            @Override
                            public StringAttributeValue getValueObject(Part element) {
                                SerialPortElement self = (SerialPortElement) element;
                                return self.macAddress;
                            }

                            @Override
                            public void setValueObject(Part element, StringAttributeValue value) {
                                SerialPortElement self = (SerialPortElement) element;
                                self.macAddress = value;
                            }
                        };
                        properties.put(macAddressSetting.key, macAddressSetting);
                    }
                }

                // The USB group is registered on the first build, or when the mode is USB: port,
                // interface, baud rate, data bits, stop bits, parity, flow control and eight line
                // flags. If the mode is still null after the first build, neither group appears,
                // and the registry holds only the nets and PortType.
                if (!settingsApplied || portTypeMode == SerialOptions.PortType.USB) {
                    portSetting = new ChoiceParam("Port", "", "USB port address") {

                        // Entries read "<device name> (<product name>)"; only the device name is stored.
                        @Override
                        public StringAttributeValue getValueObject(Part element) {
                            SerialPortElement self = (SerialPortElement) element;
                            // Without a service instance the device list is skipped, and the
                            // stored port is shown as not connected.
                            if (SimulatorService.instance != null) {
                                for (String candidate : listUsbPorts()) {
                                    // Each entry is compared by the text before its first space,
                                    // and an entry with no space is compared whole. Example:
                                    // stored port "dev1" matches the entry "dev1 (Adapter)", which
                                    // is returned in full.
                                    int parenIndex = candidate.indexOf(" ");
                                    if (parenIndex == -1) {
                                        parenIndex = candidate.length();
                                    }
                                    if (candidate.substring(0, parenIndex).equals(self.port.displayText)) {
                                        return new StringAttributeValue(candidate);
                                    }
                                }
                            }
                            // When there is no match, or no service, the result is the stored name
                            // followed by " (not connected)", e.g. "dev1 (not connected)".
                            return new StringAttributeValue(PaintUtil.appendTo(new StringBuilder(), self.port.displayText, " (not connected)"));
                        }

                        @Override
                        public void setValueObject(Part element, StringAttributeValue value) {
                            // Only the text before the first space is kept, so "dev1 (Adapter)"
                            // and "dev1 (not connected)" both store "dev1". The bare text "(not
                            // connected)" stores an empty port.
                            int parenIndex = value.displayText.indexOf(" ");
                            if (parenIndex == -1) {
                                parenIndex = value.displayText.length();
                            }
                            SerialPortElement self = (SerialPortElement) element;
                            self.port = new StringAttributeValue(
                                    (value.displayText.equals("(not connected)")) ?
                                            "" : value.displayText.substring(0, parenIndex)
                            );
                        }

                        @Override
                        public List<String> getOptions(Part element) {
                            return listUsbPorts();
                        }
                    };
                    properties.put(portSetting.key, portSetting);

                    interfaceNumberSetting = new IntegerParam("Interface", -1, "interface number") {
                        @Override
                        public int getValue(Part element) {
                            return ((SerialPortElement) element).interfaceNumber;
                        }

                        @Override
                        public void setValue(Part element, int value) {
                            // Values from -1 to 255 are accepted, and -1 is the default. Anything
                            // else throws NumberFormatException before the field changes.
                            if (value < -1 || value > 255) {
                                throw new NumberFormatException();
                            }
                            SerialPortElement self = (SerialPortElement) element;
                            self.interfaceNumber = value;
                        }
                    };
                    // minValue and maxValue repeat the bounds that the setter enforces.
                    interfaceNumberSetting.minValue = -1;
                    interfaceNumberSetting.maxValue = 255;
                    properties.put(interfaceNumberSetting.key, interfaceNumberSetting);

                    // The default is 115200. The getter and setter pass the text through
                    // unchanged, so a value outside the listed options is stored as given.
                    baudRateSetting = new ChoiceParam("BaudRate", "115200", "baud rate") {
                        @Override
                        public StringAttributeValue getValueObject(Part element) {
                            SerialPortElement self = (SerialPortElement) element;
                            return self.baudRate;
                        }

                        @Override
                        public void setValueObject(Part element, StringAttributeValue value) {
                            SerialPortElement self = (SerialPortElement) element;
                            self.baudRate = value;
                        }

                        @Override
                        public List<String> getOptions(Part element) {
                            return Arrays.asList(
                                    "110", "300", "600", "1200", "2400", "4800", "9600", "19200",
                                    "38400", "57600", "115200", "230400", "460800", "921600"
                            );
                        }
                    };
                    properties.put(baudRateSetting.key, baudRateSetting);

                    dataBitsSetting = new IntegerParam("DataBits", 8, "number of data bits") {
                        @Override
                        public int getValue(Part element) {
                            return ((SerialPortElement) element).dataBits;
                        }

                        @Override
                        public void setValue(Part element, int value) {
                            // Only 5 to 8 data bits are accepted. Anything else throws
                            // NumberFormatException and leaves dataBits unchanged.
                            if (value < 5 || value > 8) {
                                throw new NumberFormatException();
                            }
                            SerialPortElement self = (SerialPortElement) element;
                            self.dataBits = value;
                        }
                    };
                    dataBitsSetting.minValue = 5;
                    dataBitsSetting.maxValue = 8;
                    properties.put(dataBitsSetting.key, dataBitsSetting);

                    stopBitsSetting = new IntegerParam("StopBits", 1, "number of stop bits") {
                        @Override
                        public int getValue(Part element) {
                            return ((SerialPortElement) element).stopBits;
                        }

                        @Override
                        public void setValue(Part element, int value) {
                            // Only 1 or 2 stop bits are accepted. The default is 1.
                            if (value < 1 || value > 2) {
                                throw new NumberFormatException();
                            }
                            SerialPortElement self = (SerialPortElement) element;
                            self.stopBits = value;
                        }
                    };
                    stopBitsSetting.minValue = 1;
                    stopBitsSetting.maxValue = 2;
                    properties.put(stopBitsSetting.key, stopBitsSetting);

                    // The same shared static instances are registered on every build, unlike the
                    // per-build settings created above.
                    register(paritySetting);
                    register(flowControlSetting);
                    register(hasDtrSetting);
                    register(hasDsrSetting);
                    register(hasRtsSetting);
                    register(hasCtsSetting);
                    register(hasBreakSetting);
                    register(hasBreakInterruptSetting);
                    register(hasDcdSetting);
                    register(hasRiSetting);

                }
                // Marks the first build as done. From then on, each build shows only the group for
                // the current mode.
                settingsApplied = true;
            }
        };
    }

    /**
     * While the mode is Bluetooth, enabling this flag removes the MAC address setting from the
     * next registry build.
     */
    public static BooleanProperty
            isServerSetting = new BooleanProperty("IsServer", false, "false", "true", "is server") {
        @Override
        public BooleanValue getFlag(Part element) {
            return ((SerialPortElement) element).isServer;
        }

        @Override
        public void setFlag(Part element, BooleanValue value) {
            ((SerialPortElement) element).isServer = value;
        }
    };

    /**
     * The default is NONE, and the options are offered in lower case.
     */
    public static ChoiceParam paritySetting = new ChoiceParam("Parity", "NONE", "parity") {
        @Override
        public StringAttributeValue getValueObject(Part element) {
            SerialPortElement self = (SerialPortElement) element;
            return self.parity;
        }

        @Override
        public void setValueObject(Part element, StringAttributeValue value) {
            SerialPortElement self = (SerialPortElement) element;
            self.parity = value;
            SerialOptions.Parity parityMode = null;
            // The text is upper-cased with PaintUtil.toUpperCase and matched against the five
            // parity names, so "even" selects EVEN. Unmatched text is stored in parity but keeps
            // the previous parityMode.
            switch (PaintUtil.toUpperCase(value.displayText, Locale.ENGLISH)) {
                case "NONE":
                    parityMode = SerialOptions.Parity.NONE;
                    break;
                case "ODD":
                    parityMode = SerialOptions.Parity.ODD;
                    break;
                case "EVEN":
                    parityMode = SerialOptions.Parity.EVEN;
                    break;
                case "MARK":
                    parityMode = SerialOptions.Parity.MARK;
                    break;
                case "SPACE":
                    parityMode = SerialOptions.Parity.SPACE;
                    break;
            }
            if (parityMode != null) {
                self.parityMode = parityMode;
            }
        }

        @Override
        public List<String> getOptions(Part element) {
            return Arrays.asList("none", "even", "odd", "mark", "space");
        }
    };

    public static ChoiceParam flowControlSetting = new ChoiceParam("FlowControl", "NONE", "flow control") {
        @Override
        public StringAttributeValue getValueObject(Part element) {
            SerialPortElement self = (SerialPortElement) element;
            return self.flowControl;
        }

        @Override
        public void setValueObject(Part element, StringAttributeValue value) {
            SerialPortElement self = (SerialPortElement) element;
            self.flowControl = value;
            SerialOptions.FlowControl flowControlType = null;
            // Matching works as it does for parity: "rts_cts" selects RTS_CTS and "xon_xoff"
            // selects XON_XOFF. Unrecognised text leaves flowControlMode unchanged.
            switch (PaintUtil.toUpperCase(value.displayText, Locale.ENGLISH)) {
                case "NONE":
                    flowControlType = SerialOptions.FlowControl.NONE;
                    break;
                case "XON_XOFF":
                    flowControlType = SerialOptions.FlowControl.XON_XOFF;
                    break;
                case "RTS_CTS":
                    flowControlType = SerialOptions.FlowControl.RTS_CTS;
                    break;
                case "DSR_DTR":
                    flowControlType = SerialOptions.FlowControl.DSR_DTR;
                    break;
            }
            if (flowControlType != null) {
                self.flowControlMode = flowControlType;
            }
        }

        @Override
        public List<String> getOptions(Part element) {
            return Arrays.asList("none", "rts_cts", "dsr_dtr", "xon_xoff");
        }
    };

    /**
     * Eight flag settings, each defaulting to false and mapping one-to-one onto the field of the
     * same name. Only the USB group registers them.
     */
    public static BooleanProperty
            hasDtrSetting = new BooleanProperty("HasDtr", false, "false", "true", "has DTR") {
        @Override
        public BooleanValue getFlag(Part element) {
            return ((SerialPortElement) element).hasDtr;
        }

        @Override
        public void setFlag(Part element, BooleanValue value) {
            ((SerialPortElement) element).hasDtr = value;
        }
    }, hasDsrSetting = new BooleanProperty("HasDsr", false, "false", "true", "has DSR") {
        @Override
        public BooleanValue getFlag(Part element) {
            return ((SerialPortElement) element).hasDsr;
        }

        @Override
        public void setFlag(Part element, BooleanValue value) {
            ((SerialPortElement) element).hasDsr = value;
        }
    }, hasRtsSetting = new BooleanProperty("HasRts", false, "false", "true", "has RTS") {
        @Override
        public BooleanValue getFlag(Part element) {
            return ((SerialPortElement) element).hasRts;
        }

        @Override
        public void setFlag(Part element, BooleanValue value) {
            ((SerialPortElement) element).hasRts = value;
        }
    }, hasCtsSetting = new BooleanProperty("HasCts", false, "false", "true", "has CTS") {
        @Override
        public BooleanValue getFlag(Part element) {
            return ((SerialPortElement) element).hasCts;
        }

        @Override
        public void setFlag(Part element, BooleanValue value) {
            ((SerialPortElement) element).hasCts = value;
        }
    }, hasBreakSetting = new BooleanProperty("HasBreak", false, "false", "true", "has break") {
        @Override
        public BooleanValue getFlag(Part element) {
            return ((SerialPortElement) element).hasBreak;
        }

        @Override
        public void setFlag(Part element, BooleanValue value) {
            ((SerialPortElement) element).hasBreak = value;
        }
    }, hasBreakInterruptSetting = new BooleanProperty("HasBreakInterrupt", false, "false", "true", "has break interrupt") {
        @Override
        public BooleanValue getFlag(Part element) {
            return ((SerialPortElement) element).hasBreakInterrupt;
        }

        @Override
        public void setFlag(Part element, BooleanValue value) {
            ((SerialPortElement) element).hasBreakInterrupt = value;
        }
    }, hasDcdSetting = new BooleanProperty("HasDcd", false, "false", "true", "has DCD") {
        @Override
        public BooleanValue getFlag(Part element) {
            return ((SerialPortElement) element).hasDcd;
        }

        @Override
        public void setFlag(Part element, BooleanValue value) {
            ((SerialPortElement) element).hasDcd = value;
        }
    }, hasRiSetting = new BooleanProperty("HasRi", false, "false", "true", "has RI") {
        @Override
        public BooleanValue getFlag(Part element) {
            return ((SerialPortElement) element).hasRi;
        }

        @Override
        public void setFlag(Part element, BooleanValue value) {
            ((SerialPortElement) element).hasRi = value;
        }
    };
}
