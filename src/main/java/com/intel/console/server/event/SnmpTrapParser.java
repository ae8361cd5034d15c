/*
 * Decodes a raw SNMP trap datagram into an SNMP4J PDU and exposes its fields through getters. The
 * constructor wraps the bytes, and preProcessMessage reads only the BER header and version to pick
 * a message processing model from the static table filled by the static initializer. It then
 * rewinds the stream and lets that model decode the whole message. For v1 traps it also scans the
 * bindings for an address variable that overrides the agent address in the header. The getters
 * read the stored PDU and return -1, null or ENTERPRISE_SPECIFIC when it is missing or of another
 * type.
 */
package com.intel.console.server.event;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

import org.snmp4j.MutablePDU;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.MutableStateReference;
import org.snmp4j.mp.PduHandle;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpTrapParser {

    /**
     * Table of message processing models indexed by model ID; indexes with no registered model
     * hold null.
     */
    private static Vector<MessageProcessingModel> mpm =
            new Vector<>(3);

	/* Initialize message processing models */
    static {
        // Default security protocols are registered in the shared SecurityProtocols singleton
        // before the models that use them are added.
        SecurityProtocols.getInstance().addDefaultProtocols();
        addMessageProcessingModel(new MPv1());
        addMessageProcessingModel(new MPv2c());
        addMessageProcessingModel(new MPv3());
    }

	/**
	 * buffer to hold trap data
	 */
    private static ByteBuffer bis;

    /**
     * Parsed trap PDU
     */
    private PDU pdu = null;

    /**
     * Agent address found in a variable binding of a v1 trap; when set, it is preferred over the
     * PDU's own agent-address field.
     */
    private IpAddress origaddr = null;

    /**
     * Static like bis and version, so all instances share it and each constructor call overwrites
     * it; preProcessMessage sets it and propessMessage reads it.
     */
    private static MessageProcessingModel curmp = null;

    /**
     * snmp version received
     */
    private static Integer32 version;

    /**
     * The SNMP version number read from the message is used directly as the index, so a v3 message
     * (version 3) finds MPv3 at index 3. Index 2 holds null, and any index past the end makes
     * Vector throw, which is turned into null; both cases mean unsupported.
     */
    private MessageProcessingModel getMessageProcessingModel(
            int messageProcessingModel) {
        try {
            return mpm.get(messageProcessingModel);
        } catch (IndexOutOfBoundsException iobex) {
            return null;
        }
    }

    /**
     * Pads the table with nulls up to the model's ID and then stores the model, keeping any model
     * already at that ID. For example, MPv3 with ID 3 grows a two-entry table to four entries and
     * leaves index 2 null.
     */
    private static void addMessageProcessingModel(MessageProcessingModel model) {

        while (mpm.size() <= model.getID()) {
            mpm.add(null);
        }
        if (mpm.get(model.getID()) == null) {
            mpm.set(model.getID(), model);
        }
    }

    private void preProcessMessage(BERInputStream wholeMessage)
            throws IllegalArgumentException, IOException {

        if (!wholeMessage.markSupported()) {
            String txt = "Message stream must support marks";
            throw new IllegalArgumentException(txt);
        }

        // Marks the start so reset can rewind after the peek, because the model must decode the
        // message from its first byte.
        wholeMessage.mark(16);
        BER.MutableByte type = new BER.MutableByte();
        // Reads only the outer tag and length; the version integer that follows is the first
        // element of the sequence.
        BER.decodeHeader(wholeMessage, type, false);
        if (type.getValue() != BER.SEQUENCE) {
            throw new IllegalArgumentException(
                    "ASN.1 parse error (message is not a sequence)");
        }
        version = new Integer32();
        version.decodeBER(wholeMessage);
        curmp = getMessageProcessingModel(version.getValue());
        if (curmp == null) {
            throw new IllegalArgumentException(
                    "SNMP version " + version + " is not supported");
        }
        wholeMessage.reset();

        // process the trap
        propessMessage(wholeMessage);
    }

    /**
     * Hands the complete message to the model chosen by preProcessMessage, which fills the
     * out-parameters; only the decoded PDU is kept.
     */
    protected void propessMessage(BERInputStream wholeMessage)
            throws IOException {
        MutablePDU pdu = new MutablePDU();
        Integer32 messageProcessingModel = new Integer32();
        Integer32 securityModel = new Integer32();
        OctetString securityName = new OctetString();
        Integer32 securityLevel = new Integer32();
        PduHandle handle = new PduHandle(0);
        Integer32 maxSizeRespPDU = new Integer32(65536);
        StatusInformation statusInfo = new StatusInformation();
        MutableStateReference msr = new MutableStateReference();

        curmp.prepareDataElements(null, null, wholeMessage,
                messageProcessingModel, securityModel, securityName,
                securityLevel, pdu, handle,
                maxSizeRespPDU, statusInfo, msr);
        // The message was passed in as bytes with a null transport, so the state reference is left
        // with no transport mapping.
        if (msr.getStateReference() != null) {
            msr.getStateReference().setTransportMapping(null);
        }

        this.pdu = pdu.getPdu();

        // Scans every binding; if several carry the address OID, the last one holding an IpAddress
        // wins, and values of other types are ignored.
        if (this.pdu.getType() == PDU.V1TRAP) {
            // a variable with this OID carries the original agent address
            VariableBinding vb = null;
            OID oid = new OID(new int[]{1, 3, 6, 1, 3, 1057, 1});
            int i = 0;

            while (i < getVariableNumber()) {
                vb = getVariable(i);

                if (oid.equals(vb.getOid())) {
                    Variable v = vb.getVariable();
                    if (v instanceof IpAddress) {
                        this.origaddr = (IpAddress)v;
                    }
                }
                i++;
            }
        } else if (this.pdu.getType() == PDU.TRAP) {
        }
    }

    /**
     * Parsing happens here; a message that is not a sequence, or whose version has no model,
     * raises IllegalArgumentException.
     */
    public SnmpTrapParser(byte[] Trap) throws  IllegalArgumentException, IOException {
        bis = ByteBuffer.wrap(Trap);
        preProcessMessage(new BERInputStream(bis));
    }

    /**
     * A v2c trap and a v3 trap share the TRAP type, so both report 3.
     */
    public int getVersion() {

        if (this.pdu == null) {
            return -1;
        }
        if (this.pdu.getType() == PDU.V1TRAP) {
            return 1;
        } else if (this.pdu.getType() == PDU.TRAP) {
            return 3;
        } else {
            return -1;
        }
    }

    /**
     * Any non-v1 PDU yields null, because only v1 traps carry an agent-address field.
     */
    public String getAgentAddr() {
        if (this.pdu == null) {
            return null;
        }
        if (this.pdu.getType() == PDU.V1TRAP) {
            if (this.origaddr == null) {
                return ((PDUv1) this.pdu).getAgentAddress().toString();
            } else {
                return this.origaddr.toString();
            }
        }
        return null;
    }

    /**
     * Returns the raw address bytes, four for an IPv4 address.
     */
    public byte[] getAgentAddrByteArr() {
        if (this.pdu == null) {
            return null;
        }
        if (this.pdu.getType() == PDU.V1TRAP) {
            byte[] arr;
            if (this.origaddr == null) {
                arr = ((PDUv1) this.pdu).getAgentAddress().getInetAddress().getAddress();
            } else {
                arr = this.origaddr.getInetAddress().getAddress();
            }
            return arr;
        }
        return null;
    }

    public int getVariableNumber() {
        if (this.pdu == null) {
            return 0;
        }
        return this.pdu.size();
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public VariableBinding getVariable(int index) {
        if (this.pdu == null) {
            return null;
        }
        if (index >= 0 && index < this.pdu.size()) {
            return this.pdu.get(index);
        }
        return null;
    }

    //Get the enterprise OID of a SNMPv1 trap
    public OID getEnterpriseID() {
        if (this.pdu == null) {
            return null;
        }
        if (this.pdu.getType() == PDU.V1TRAP) {
            return ((PDUv1) this.pdu).getEnterprise();
        }
        return null;
    }

    //Get the generic type of a SNMPv1 trap
    public int getGenericTrap() {
        // A missing PDU or a non-v1 trap also reports ENTERPRISE_SPECIFIC.
        if (this.pdu == null) {
            return PDUv1.ENTERPRISE_SPECIFIC;
        }
        if (this.pdu.getType() == PDU.V1TRAP) {
            return ((PDUv1) this.pdu).getGenericTrap();
        }
        return PDUv1.ENTERPRISE_SPECIFIC;
    }

    public int getSpecificTrap() {
        if (this.pdu == null) {
            return -1;
        }
        // For traps other than v1, the code takes the last sub-identifier of the OID stored in
        // snmpTrapOID.0, so a value ending in .5 gives 5; it returns -1 when that binding is
        // absent, not an OID, or empty.
        if (this.pdu.getType() == PDU.V1TRAP) {
            return ((PDUv1) this.pdu).getSpecificTrap();
        } else {
            // snmpTrapOID.0
            VariableBinding vb = null;
            OID oid = new OID(new int[]{1, 3, 6, 1, 6, 3, 1, 1, 4, 1, 0});
            int i = 0;
            while (i < getVariableNumber()) {
                vb = getVariable(i);

                if (oid.equals(vb.getOid())) {
                    Variable v = vb.getVariable();
                    if (v instanceof OID) {
                        int[] items = ((OID)v).getValue();
                        if (items.length != 0) {
                            return items[items.length - 1];
                        }
                    }
                }
                i++;

            }
        }
        return -1;
    }

    // Returns the last sub-identifier of the enterprise OID
    public int getEnterpriseType() {

        // For a v1 trap this is the last sub-identifier of the enterprise field, for example 42
        // for 1.3.6.1.4.1.42.
        if (this.pdu != null && this.pdu.getType() == PDU.V1TRAP) {
            OID enterprise = ((PDUv1) this.pdu).getEnterprise();
            if (enterprise != null) {
                int[] items = enterprise.getValue();
                if (items != null && items.length != 0) {
                    return items[items.length - 1];
                }
            }
        } else {
            // For other traps it takes the first binding whose own OID lies under 1.3.6.1.4.1 and
            // returns that OID's last sub-identifier, not its value. For example, binding
            // 1.3.6.1.4.1.42.1.7 yields 7.
            int[] enterprisePrefix = {1, 3, 6, 1, 4, 1};
            int i = 0;
            while (i < getVariableNumber()) {
                VariableBinding vb = getVariable(i);
                OID enterprise = vb.getOid();
                // enterprise-Id starts from 1.3.6.1.4.1.
                if (enterprise != null && enterprise.startsWith
                        (new OID(enterprisePrefix))) {
                    int[] items = enterprise.getValue();
                    if (items != null && items.length != 0) {
                        return items[items.length - 1];
                    }
                }
                i++;
            }
        }

        return -1;
    }
}
