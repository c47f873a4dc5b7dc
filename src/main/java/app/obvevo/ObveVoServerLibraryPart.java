// Library members that R8 merged into ObveVoServer (BouncyCastle X500, Kotlin, Material colours,
// datatransport, Room, StrictMode, a font callback): reached by nothing in the app, kept out of the build.
package app.obvevo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StrictMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import app.delegate.SessionPool;

import app.text.AttributeTypes;

import asn1.Asn1Node;
import asn1.DateValue;
import asn1.EncodingException;
import asn1.IA5TextValue;
import asn1.ObjectIdentifier;
import asn1.PrintableTextValue;
import asn1.UTF8TextValue;

import checks.ExceptionReporter;

import collect.NaturalOrder;
import collect.SortedWrapper;
import collect.SortedWrapperImpl;

import colors.ColorMath;

import com.google.android.gms.internal.ads.ErrorReporter;

import compat.ColorCompat;

import coroutines.ContextElement;
import coroutines.ContextKey;
import coroutines.CoroutineContext;
import coroutines.EmptyCoroutineContext;

import drawables.DrawableManager;

import errors.ErrorUtils;

import insets.ToolbarInsetsHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.io.Closeable;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.concurrent.Callable;

import listeners.Listener;

import logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;

import relay.socks.ServerCloseListener;

import settings.ProxyConfig;

import stats.ByteCounter;

import theme.ThemeUtils;

import util.DateUtils;

import x500.AttributeTypeAndValue;
import x500.RDN;

public abstract class ObveVoServerLibraryPart implements Listener {

    /**
     * The int flag is read first: nonzero means a parcelable follows and the creator reads it from
     * the parcel's current position, while zero returns null after consuming only the flag, so the
     * writer must have used the same layout.
     */
    public static Object readOptionalParcelable(Parcel parcel, Parcelable.Creator creator) {
        return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
    }

    /**
     * Writes count question marks joined by commas with no trailing comma, e.g. count 3 gives
     * "?,?,?"; a count of zero or less appends nothing.
     */
    public static final void appendPlaceholders(int count, StringBuilder builder) {
        for (int i = 0; i < count; i++) {
            builder.append("?");
            if (i < count - 1) {
                builder.append(",");
            }
        }
    }

    /**
     * Equal when both names have the same number of RDNs and each RDN of name can be paired with a
     * distinct, equal RDN of other, whatever their order.
     */
    public static boolean namesEqual(X500Name name, X500Name other) {
        RDN[] rdns = name.rdns;
        int length = rdns.length;
        // Working copies, because matched entries of otherCopy are set to null below and the
        // names' own arrays must stay as they are.
        RDN[] copy = new RDN[length];
        System.arraycopy(rdns, 0, copy, 0, length);
        RDN[] otherRdns = other.rdns;
        int otherLength = otherRdns.length;
        RDN[] otherCopy = new RDN[otherLength];
        System.arraycopy(otherRdns, 0, otherCopy, 0, otherLength);
        if (length != otherLength) {
            return false;
        }
        // Search the other name from its end when the first components have different types
        boolean reverse = copy[0].getFirst() != null && otherCopy[0].getFirst() != null
                ? !copy[0].getFirst().type.equals(otherCopy[0].getFirst().type) : false;
        // The search direction only decides which of several equal candidates is taken, so names
        // A,B and B,A still compare equal.
        for (int i = 0; i != length; i++) {
            RDN rdn = copy[i];
            if (reverse) {
                int j = otherLength - 1;
                while (true) {
                    if (j < 0) {
                        return false;
                    }
                    RDN candidate = otherCopy[j];
                    if (candidate != null && rdnsEqual(rdn, candidate)) {
                        // Clearing the matched slot keeps one RDN of other from pairing with two
                        // RDNs of name, so A,A never equals A,B: the second A finds only B and the
                        // method returns false.
                        otherCopy[j] = null;
                        break;
                    }
                    j--;
                }
            } else {
                int j = 0;
                while (true) {
                    if (j == otherLength) {
                        return false;
                    }
                    RDN candidate = otherCopy[j];
                    if (candidate != null && rdnsEqual(rdn, candidate)) {
                        otherCopy[j] = null;
                        break;
                    }
                    j++;
                }
            }
        }
        // Every RDN of name found its own partner and the lengths are equal, so every RDN of other
        // was used exactly once.
        return true;
    }

    /**
     * A null closeable does nothing. With no cause, a failure from close propagates. With a cause,
     * the close failure is attached to cause as suppressed and swallowed, so the caller's original
     * exception stays the one thrown.
     */
    public static final void closeFinally(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                } else {
                    try {
                        closeable.close();
                    } catch (Throwable closeException) {
                        ErrorUtils.addSuppressed(cause, closeException);
                    }
                }
            }
        } catch (Throwable e) {
            // Anything thrown, including a checked IOException from close, is rethrown unchanged
            // through sneakyThrow, so the method needs no throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * The message is formatted only when DEBUG (level 3) is loggable for the prefixed tag, so
     * String.format costs nothing when debug logging is off.
     */
    public static void logDebug(String tag, String format, Object arg) {
        String fullTag = tagFor(tag);
        if (Log.isLoggable(fullTag, 3)) {
            Log.d(fullTag, String.format(format, arg));
        }
    }

    /**
     * Logs at ERROR (level 6) under the same prefixed tag, and only when that level is loggable.
     */
    public static void logError(String tag, String message, Exception e) {
        String fullTag = tagFor(tag);
        if (Log.isLoggable(fullTag, 6)) {
            Log.e(fullTag, message, e);
        }
    }

    /**
     * Returns the element itself when its key equals key and null otherwise; a null key fails the
     * parameter check.
     */
    public static ContextElement getElement(ContextElement element, ContextKey key) {
        ExceptionReporter.checkNotNullParameter(key, "key");
        return !ExceptionReporter.areEqual(element.getKey(), key) ? null : element;
    }

    /**
     * A resolved attribute that points to a resource is turned into a colour through ColorCompat;
     * otherwise its raw data is the colour. defaultColor is used only when the attribute does not
     * resolve.
     */
    public static int getThemeColor(Context context, int attr, int defaultColor) {
        TypedValue value = ThemeUtils.resolve(context, attr);
        if (value != null) {
            int resourceId = value.resourceId;
            return resourceId != 0 ? ColorCompat.getColor(context, resourceId) : value.data;
        }
        return defaultColor;
    }

    /**
     * Same lookup as getThemeColor, but resolveOrThrow receives the view's canonical class name
     * and there is no default to fall back on.
     */
    public static int getThemeColorOrThrow(View view, int attr) {
        Context context = view.getContext();
        TypedValue value = ThemeUtils.resolveOrThrow(attr, view.getContext(), view.getClass().getCanonicalName());
        int resourceId = value.resourceId;
        return resourceId != 0 ? ColorCompat.getColor(context, resourceId) : value.data;
    }

    public static Drawable getDrawable(Context context, int resId) {
        return DrawableManager.get().getDrawable(context, resId);
    }

    // Log tags are limited to 23 characters before API 26
    public static String tagFor(String tag) {
        if (Build.VERSION.SDK_INT < 26) {
            String fullTag = "TRuntime.".concat(tag);
            // "TRuntime." takes 9 characters, so on older releases only the first 14 characters of
            // tag remain; e.g. a 20-character tag makes a 29-character name that is cut to 23.
            return fullTag.length() > 23 ? fullTag.substring(0, 23) : fullTag;
        }
        return "TRuntime.".concat(tag);
    }

    /**
     * True only when elements is sorted by a comparator equal to the given one: a SortedSet with a
     * null comparator counts as natural order, and any collection that is neither a SortedSet nor
     * a SortedWrapper gives false.
     */
    public static boolean hasSameComparator(Comparator comparator, Collection elements) {
        // These getClass calls throw NullPointerException on a null argument before any other
        // work.
        comparator.getClass();
        elements.getClass();
        Comparator otherComparator;
        if (elements instanceof SortedSet) {
            otherComparator = ((SortedSet) elements).comparator();
            if (otherComparator == null) {
                otherComparator = NaturalOrder.INSTANCE;
            }
        } else {
            if (!(elements instanceof SortedWrapper)) {
                return false;
            }
            otherComparator = ((SortedWrapperImpl) elements).comparator;
        }
        return comparator.equals(otherComparator);
    }

    // Converts the sRGB color to XYZ and checks whether its luminance is above one half
    public static boolean isLightColor(int color) {
        // Colour 0 returns false at once. Alpha is otherwise ignored, since only the red, green
        // and blue channels are read.
        if (color != 0) {
            // A per-thread scratch array, created on a thread's first call and reused on later
            // ones.
            ThreadLocal tempArray = ColorMath.TEMP_ARRAY;
            double[] xyz = (double[]) tempArray.get();
            if (xyz == null) {
                xyz = new double[3];
                tempArray.set(xyz);
            }
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            if (xyz.length != 3) {
                throw new IllegalArgumentException("outXyz must have a length of 3.");
            }
            double redValue = red / 255.0;
            double linearRed;
            // Undoes the sRGB gamma: values below 0.04045 are scaled linearly, the rest follow the
            // power curve, e.g. 128/255 = 0.502 gives ((0.502 + 0.055) / 1.055)^2.4 = 0.216.
            if (redValue < 0.04045) {
                linearRed = redValue / 12.92;
            } else {
                linearRed = Math.pow((redValue + 0.055) / 1.055, 2.4);
            }
            double greenValue = green / 255.0;
            double linearGreen;
            if (greenValue < 0.04045) {
                linearGreen = greenValue / 12.92;
            } else {
                linearGreen = Math.pow((greenValue + 0.055) / 1.055, 2.4);
            }
            double blueValue = blue / 255.0;
            double linearBlue;
            if (blueValue < 0.04045) {
                linearBlue = blueValue / 12.92;
            } else {
                linearBlue = Math.pow((blueValue + 0.055) / 1.055, 2.4);
            }
            xyz[0] = (0.1805 * linearBlue + (0.3576 * linearGreen + 0.4124 * linearRed)) * 100.0;
            // Y is the relative luminance on a 0 to 100 scale, with white at 100. Mid grey
            // 128,128,128 gives about 21.6 and is not light, while pure green gives 71.52 and is.
            double luminance = xyz[1] = (0.0722 * linearBlue + (0.7152 * linearGreen + 0.2126 * linearRed)) * 100.0;
            xyz[2] = (linearBlue * 0.9505 + (linearGreen * 0.1192 + linearRed * 0.0193)) * 100.0;
            if (luminance / 100.0 > 0.5) {
                return true;
            }
        }
        return false;
    }

    /**
     * The overlay's alpha is scaled by ratio and rounded before compositing over background, e.g.
     * alpha 255 with ratio 0.5 becomes Math.round(127.5) = 128.
     */
    public static int layer(int background, float ratio, int overlay) {
        return ColorMath.compositeColors(ColorMath.setAlphaComponent(overlay, Math.round(Color.alpha(overlay) * ratio)), background);
    }

    /**
     * Removing the element's own key leaves the empty context; any other key returns the element
     * unchanged.
     */
    public static CoroutineContext minusKey(ContextElement element, ContextKey key) {
        ExceptionReporter.checkNotNullParameter(key, "key");
        return ExceptionReporter.areEqual(element.getKey(), key) ? EmptyCoroutineContext.INSTANCE : element;
    }

    /**
     * Both multi-valued: the counts must match and attributes are compared pairwise in the same
     * order. Both single: only the first attributes are compared. A multi-valued RDN never equals
     * a single one.
     */
    public static boolean rdnsEqual(RDN rdn, RDN other) {
        boolean multiValued = rdn.isMultiValued();
        boolean equal = false;
        if (multiValued) {
            if (other.isMultiValued()) {
                AttributeTypeAndValue[] values = rdn.getTypesAndValues();
                AttributeTypeAndValue[] otherValues = other.getTypesAndValues();
                if (values.length == otherValues.length) {
                    for (int i = 0; i != values.length; i++) {
                        if (!Utils.attributesEqual(values[i], otherValues[i])) {
                            return equal;
                        }
                    }
                    return true;
                }
            }
        } else if (!other.isMultiValued()) {
            equal = Utils.attributesEqual(rdn.getFirst(), other.getFirst());
        }
        return equal;
    }


    /**
     * A value starting with '#' is decoded two hex digits per byte and parsed as an encoded node,
     * e.g. "#0401" gives the bytes 0x04 and 0x01. The size rounds down, so an odd trailing digit
     * is ignored.
     */
    public static Asn1Node encodeValue(ObjectIdentifier oid, String value) {
        int length = value.length();
        int i = 0;
        // A leading '#' marks a hex-encoded value
        if (length != 0 && value.charAt(0) == '#') {
            try {
                int size = (value.length() - 1) / 2;
                byte[] bytes = new byte[size];
                for (; i != size; i++) {
                    int index = i * 2;
                    char high = value.charAt(index + 1);
                    char low = value.charAt(index + 2);
                    int shifted = Utils.hexValue(high) << 4;
                    bytes[i] = (byte) (Utils.hexValue(low) | shifted);
                }
                return Asn1Node.fromByteArray(bytes);
            } catch (IOException e) {
                // A parse failure of the decoded bytes is reported with the oid's identifier.
                throw new EncodingException("can't recode value for oid " + oid.identifier, 0);
            }
        }
        // Dropping a leading backslash lets "\#ab" be encoded as the text "#ab" rather than being
        // read as hex.
        if (value.length() != 0 && value.charAt(0) == '\\') {
            value = value.substring(1);
        }
        Asn1Node node;
        // Email and domain component values become IA5 strings, date of birth a parsed date, and
        // country, serial number, dnQualifier and telephone number printable strings; every other
        // type is UTF-8.
        if (!oid.equals(AttributeTypes.EMAIL_ADDRESS) && !oid.equals(AttributeTypes.DOMAIN_COMPONENT)) {
            if (oid.equals(AttributeTypes.DATE_OF_BIRTH)) {
                DateValue date = new DateValue();
                node = date;
                date.contents = DateUtils.toByteArray(value);
                try {
                    // Called only to check that the date parses; a ParseException becomes an
                    // IllegalArgumentException.
                    date.getDate();
                } catch (ParseException e) {
                    throw new IllegalArgumentException("invalid date string: " + e.getMessage());
                }
            } else {
                node = !oid.equals(AttributeTypes.COUNTRY) && !oid.equals(AttributeTypes.SERIAL_NUMBER)
                        && !oid.equals(AttributeTypes.DN_QUALIFIER) && !oid.equals(AttributeTypes.TELEPHONE_NUMBER)
                        ? new UTF8TextValue(value) : new PrintableTextValue(value);
            }
        } else {
            node = new IA5TextValue(value);
        }
        return node;
    }

    /**
     * The current thread policy is saved, disk reads and writes are allowed only while callable
     * runs, and the finally block restores the saved policy even when callable throws.
     */
    public static Object runWithLaxStrictMode(Context context, Callable callable) {
        try {
            StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
            try {
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(threadPolicy).permitDiskReads()
                        .permitDiskWrites().build());
                return callable.call();
            } finally {
                StrictMode.setThreadPolicy(threadPolicy);
            }
        } catch (Throwable e) {
            Logger.error("Unexpected exception.", e);
            ErrorReporter.forContext(context).report("StrictModeUtil.runWithLaxStrictMode", e);
            return null;
        }
    }

    public abstract void onFailure(int reason);

    public abstract void onTypefaceLoaded(Typeface typeface, boolean synchronous);

    public abstract long now();

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so a checked exception leaves without a throws
        // clause; the RuntimeException return type only lets callers write "throw sneakyThrow(e)",
        // since the method never returns.
        throw (T) thrown;
    }
}
