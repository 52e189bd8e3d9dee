// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.rutoken.main;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.rutoken.pkcs11jna.CK_ATTRIBUTE;
import ru.rutoken.pkcs11jna.CK_MECHANISM;
import ru.rutoken.pkcs11jna.CK_TOKEN_INFO;
import ru.rutoken.pkcs11jna.Pkcs11Constants;
import ru.rutoken.pkcs11jna.RtPkcs11;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11Attribute;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Exception;
import ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna.RtPkcs11JnaLowLevelApi;

/** The library's calls with Java types; a return value other than CKR_OK throws Pkcs11Exception. */
public class RtPkcs11Api {
    private final RtPkcs11JnaLowLevelApi mLowLevelApi;

    public RtPkcs11Api(RtPkcs11JnaLowLevelApi lowLevelApi) {
        mLowLevelApi = lowLevelApi;
    }

    private RtPkcs11 pkcs11() {
        return mLowLevelApi.getPkcs11();
    }

    private static void check(String function, NativeLong rv) {
        if (rv.longValue() != Pkcs11Constants.CKR_OK) {
            throw new Pkcs11Exception(function, rv.longValue());
        }
    }

    private static NativeLong[] nativeLongs(int length) {
        NativeLong[] values = new NativeLong[length];
        Arrays.setAll(values, i -> new NativeLong());
        return values;
    }

    public void C_Initialize() {
        check("C_Initialize", pkcs11().C_Initialize(null));
    }

    public long[] C_GetSlotList(boolean tokenPresent) {
        byte present = (byte) (tokenPresent ? 1 : 0);
        while (true) {
            NativeLongByReference count = new NativeLongByReference();
            check("C_GetSlotList", pkcs11().C_GetSlotList(present, null, count));
            NativeLong[] ids = nativeLongs(count.getValue().intValue());
            if (ids.length == 0) {
                return new long[0];
            }
            NativeLong rv = pkcs11().C_GetSlotList(present, ids, count);
            // A token plugged between the two calls: ask again.
            if (rv.longValue() != Pkcs11Constants.CKR_BUFFER_TOO_SMALL) {
                check("C_GetSlotList", rv);
                return Arrays.stream(ids, 0, count.getValue().intValue()).mapToLong(NativeLong::longValue).toArray();
            }
        }
    }

    /** The slot of the next event; null if dontBlock is set and there is none. */
    public Long C_WaitForSlotEvent(boolean dontBlock) {
        NativeLongByReference slot = new NativeLongByReference();
        NativeLong rv = pkcs11().C_WaitForSlotEvent(
                new NativeLong(dontBlock ? Pkcs11Constants.CKF_DONT_BLOCK : 0), slot, null);
        if (dontBlock && rv.longValue() == Pkcs11Constants.CKR_NO_EVENT) {
            return null;
        }
        check("C_WaitForSlotEvent", rv);
        return slot.getValue().longValue();
    }

    public CK_TOKEN_INFO C_GetTokenInfo(long slotId) {
        CK_TOKEN_INFO info = new CK_TOKEN_INFO();
        check("C_GetTokenInfo", pkcs11().C_GetTokenInfo(new NativeLong(slotId), info));
        return info;
    }

    public long C_OpenSession(long slotId, boolean rwSession) {
        long flags = Pkcs11Constants.CKF_SERIAL_SESSION | (rwSession ? Pkcs11Constants.CKF_RW_SESSION : 0);
        NativeLongByReference session = new NativeLongByReference();
        // The application pointer and the notification callback are always null here. PKCS#11's
        // C_OpenSession accepts both, so a session opened through this stub never gets surprise
        // callbacks.
        check("C_OpenSession", pkcs11().C_OpenSession(new NativeLong(slotId), new NativeLong(flags), null, null, session));
        return session.getValue().longValue();
    }

    public void C_CloseSession(long session) {
        check("C_CloseSession", pkcs11().C_CloseSession(new NativeLong(session)));
    }

    /** Logs the user (CKU_USER) in. */
    public void C_Login(long session, String pin) {
        // The user type is fixed at CKU_USER. PKCS#11's C_Login takes the user type as an
        // argument, so a security-officer login is not possible through this stub.
        byte[] bytes = pin.getBytes(StandardCharsets.UTF_8);
        check("C_Login", pkcs11().C_Login(new NativeLong(session), new NativeLong(Pkcs11Constants.CKU_USER),
                bytes, new NativeLong(bytes.length)));
    }

    public void C_Logout(long session) {
        check("C_Logout", pkcs11().C_Logout(new NativeLong(session)));
    }

    /** C_FindObjectsInit, C_FindObjects until all are found, C_FindObjectsFinal. */
    public long[] C_FindObjects(long session, List<Pkcs11Attribute> template) {
        NativeLong handle = new NativeLong(session);
        CK_ATTRIBUTE[] attributes = mLowLevelApi.getLowLevelFactory().makeAttributes(template);
        check("C_FindObjectsInit", pkcs11().C_FindObjectsInit(handle, attributes, new NativeLong(template.size())));
        List<Long> found = new ArrayList<>();
        NativeLong rv;
        NativeLong[] chunk = nativeLongs(16);
        NativeLongByReference count = new NativeLongByReference();
        do {
            rv = pkcs11().C_FindObjects(handle, chunk, new NativeLong(chunk.length), count);
            for (int i = 0; rv.longValue() == Pkcs11Constants.CKR_OK && i < count.getValue().intValue(); i++) {
                found.add(chunk[i].longValue());
            }
        } while (rv.longValue() == Pkcs11Constants.CKR_OK && count.getValue().intValue() == chunk.length);
        NativeLong finalRv = pkcs11().C_FindObjectsFinal(handle);
        check("C_FindObjects", rv);
        check("C_FindObjectsFinal", finalRv);
        return found.stream().mapToLong(Long::longValue).toArray();
    }

    /** One attribute's value: its length is asked first. */
    public byte[] C_GetAttributeValue(long session, long object, long type) {
        CK_ATTRIBUTE[] attribute = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(1);
        attribute[0].setAttr(type, (Pointer) null, 0);
        check("C_GetAttributeValue", pkcs11().C_GetAttributeValue(new NativeLong(session), new NativeLong(object),
                attribute, new NativeLong(1)));
        int length = attribute[0].ulValueLen.intValue();
        if (length == 0) {
            return new byte[0];
        }
        Memory value = new Memory(length);
        attribute[0].setAttr(type, value, length);
        check("C_GetAttributeValue", pkcs11().C_GetAttributeValue(new NativeLong(session), new NativeLong(object),
                attribute, new NativeLong(1)));
        return value.getByteArray(0, attribute[0].ulValueLen.intValue());
    }

    public void C_SignInit(long session, long mechanism, long key) {
        // The mechanism is always built with no parameter (null pointer, length 0). PKCS#11
        // mechanisms may carry a parameter structure, so a mechanism that needs one cannot be set
        // up through this stub. The same holds for C_DecryptInit.
        check("C_SignInit", pkcs11().C_SignInit(new NativeLong(session), new CK_MECHANISM(mechanism, null, 0),
                new NativeLong(key)));
    }

    /** Signs data: the signature's length is asked first. */
    public byte[] C_Sign(long session, byte[] data) {
        NativeLongByReference length = new NativeLongByReference();
        check("C_Sign", pkcs11().C_Sign(new NativeLong(session), data, new NativeLong(data.length), null, length));
        byte[] signature = new byte[length.getValue().intValue()];
        check("C_Sign", pkcs11().C_Sign(new NativeLong(session), data, new NativeLong(data.length), signature, length));
        return Arrays.copyOf(signature, length.getValue().intValue());
    }

    public void C_DecryptInit(long session, long mechanism, long key) {
        check("C_DecryptInit", pkcs11().C_DecryptInit(new NativeLong(session), new CK_MECHANISM(mechanism, null, 0),
                new NativeLong(key)));
    }

    /** Decrypts data: the result's length is asked first. */
    public byte[] C_Decrypt(long session, byte[] data) {
        NativeLongByReference length = new NativeLongByReference();
        check("C_Decrypt", pkcs11().C_Decrypt(new NativeLong(session), data, new NativeLong(data.length), null, length));
        byte[] decrypted = new byte[length.getValue().intValue()];
        check("C_Decrypt", pkcs11().C_Decrypt(new NativeLong(session), data, new NativeLong(data.length), decrypted, length));
        return Arrays.copyOf(decrypted, length.getValue().intValue());
    }
}
