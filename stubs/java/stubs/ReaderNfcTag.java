/*
 * Builds an NfcB Tag around a proxy tag service: transceive gets the plugged-in CardReader's
 * answer, and isPresent and connect depend on a card being plugged in.
 */
package stubs;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The reader stand-in's NFC side: an NfcB tag, made with Tag's hidden constructor around an
 * INfcTag that hands each APDU to the plugged-in CardReader (the card itself). As a shadow of
 * BasicTagTechnology it adds transceive, through the tag's INfcTag, to Robolectric's connect and
 * close.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ReaderNfcTag extends ShadowBasicTagTechnology {

    @RealObject
    private TagTechnology technology;

    @Implementation
    protected byte[] transceive(byte[] data, boolean raw) throws IOException {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        Tag tag = technology.getTag();
        try {
            return tag.getTagService().transceive(tag.getServiceHandle(), data, raw).getResponseOrThrow();
        } catch (RemoteException e) {
            throw new IOException("NFC service died");
        }
    }

    public static Tag tag() {
        final int[] techs = {TagTechnology.NFC_B};
        InvocationHandler service = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                CardReader card = CardReader.plugged();
                switch (method.getName()) {
                    case "transceive":
                        byte[] answer = card == null ? null : card.answer((byte[]) args[1]);
                        return new TransceiveResult(answer == null ? 1 : 0, answer);
                    case "isPresent":
                        return card != null;
                    case "isTagUpToDate":
                    case "canMakeReadOnly":
                    case "isNdef":
                    case "ndefIsWritable":
                    case "getExtendedLengthApdusSupported":
                        return method.getName().equals("isTagUpToDate");
                    case "getTechList":
                        return techs;
                    case "getMaxTransceiveLength":
                        return 261;
                    case "connect":
                        return card == null ? -5 : 0;
                    case "reconnect":
                    case "setTimeout":
                    case "getTimeout":
                    case "ndefWrite":
                    case "ndefMakeReadOnly":
                    case "formatNdef":
                        return 0;
                    default:
                        return null;
                }
            }
        };
        INfcTag tagService = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, service);
        Bundle nfcB = new Bundle();
        nfcB.putByteArray("appdata", new byte[4]);
        nfcB.putByteArray("protinfo", new byte[3]);
        return new Tag(new byte[]{1, 2, 3, 4}, techs, new Bundle[]{nfcB}, 1, 0L, tagService);
    }
}
