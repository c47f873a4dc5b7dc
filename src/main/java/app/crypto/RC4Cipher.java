/*
 * Serves several unrelated roles chosen by the constructor, and reuses index, length and state in
 * each. After the no-argument constructor, a keys an RC4 permutation and b XORs input with its
 * keystream. m adjusts a View's height and top padding from window insets, the height constructors
 * build tree parameters around a digest, and the XML constructor reads two resource ids from an
 * attribute set. A method called in the wrong role casts state to the wrong type and throws
 * ClassCastException; for example, m after a finds a byte[] where it expects a View.
 */
package app.crypto;

import M.s_2;
import M.y0_2;

import M0.n_2;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

import v.l_2;
import v.p_2;

public final class RC4Cipher implements X4.h_2,
                                                                                 s_2
{
    /**
     * Holds the RC4 index i, the base height in m, the tree height, the total height, or the first
     * resource id, depending on role.
     */
    public int index;

    /**
     * Holds the RC4 index j, the base top padding in m, the computed start value, the layer count,
     * or the second resource id (-1 when absent), depending on role.
     */
    public int length;

    /**
     * Holds the 256-byte RC4 permutation, the View, an n_2, an inner RC4Cipher, or an ArrayList,
     * depending on role.
     */
    public Object state;

    public RC4Cipher()
    {
    }

    /**
     * Rebuilds the permutation from scratch on each call and reuses the array after the first
     * call; forencryption is not read. Other parameter types throw IllegalArgumentException, and
     * an empty key throws ArrayIndexOutOfBoundsException at key[0].
     */
    @Override
    public void a(boolean forencryption, X4.b_2 params)
    {
        if (!(params instanceof e5.b_2))
        {
            throw new IllegalArgumentException("invalid parameter passed to RC4 init - "
                + params.getClass().getName());
        }

        byte[] key = ((e5.b_2)params).b;

        this.index = 0;
        this.length = 0;

        if ((byte[])this.state == null)
        {
            this.state = new byte[256];
        }

        byte[] engineState = (byte[])this.state;

        // reset the state of the engine
        for (int i = 0; i < 256; i++)
        {
            engineState[i] = (byte)i;
        }

        int keyIndex = 0;
        int j = 0;

        // Key bytes repeat cyclically over the 256 steps, so a 5-byte key supplies bytes 0-4, then
        // 0-4 again, and so on.
        for (int i = 0; i < 256; i++)
        {
            int keyByte = (key[keyIndex] & 0xff);

            // engineState[i] is a signed byte, but after the 0xff mask the sum equals the one
            // using its unsigned value, because the two differ by 256.
            j = (keyByte + engineState[i] + j) & 0xff;

            byte tmp = engineState[i];
            engineState[i] = engineState[j];
            engineState[j] = tmp;

            keyIndex = (keyIndex + 1) % key.length;
        }
    }

    /**
     * Processes len bytes from offset 0 of in into out and returns len. It continues from the
     * stored index and length, so successive calls form one continuous keystream.
     */
    @Override
    public int b(int len, byte[] in, byte[] out)
    {

        if (len > in.length)
        {
            throw new X4.c_2("input buffer too short");
        }

        if (len > out.length)
        {
            throw new X4.f_2("output buffer too short");
        }

        for (int i = 0; i < len; i++)
        {
            byte[] engineState = (byte[])this.state;

            index = (index + 1) & 0xff;
            // The same signed-byte masking as in a keeps both indices within 0-255.
            length = (engineState[index] + length) & 0xff;

            // swap
            byte tmp = engineState[index];
            engineState[index] = engineState[length];
            engineState[length] = tmp;

            // xor
            int keyStreamIndex = (engineState[index] + engineState[length]) & 0xff;
            out[i] = (byte)(in[i] ^ engineState[keyStreamIndex]);
        }

        return len;
    }

    /**
     * Works only while state holds an n_2, as it does after the single-height constructor; it
     * returns field b of that n_2's C2.h_2.
     */
    public int getBlockSize()
    {
        return ((C2.h_2)((n_2)this.state).b).b;
    }

    /**
     * In this role index is a base height and length a base top padding, and each is raised by
     * insets.a.f(7).b. For example, index 100 with 24 gives height 124, while a negative index
     * leaves the height alone. The insets are returned unchanged.
     */
    @Override
    public y0_2 m(View v, y0_2 insets)
    {
        int topInset = insets.a.f(7).b;

        View view =
            (View)this.state;

        int baseHeight = this.index;
        if (baseHeight >= 0)
        {
            view.getLayoutParams().height = baseHeight + topInset;
            view.setLayoutParams(view.getLayoutParams());
        }

        view.setPadding(view.getPaddingLeft(),
                        this.length + topInset, view.getPaddingRight(),
                        view.getPaddingBottom());

        return insets;
    }

    /**
     * Rejects heights below 2, wraps pDigest in a C2.h_2, and stores an n_2 holding it, an F2.e_2
     * built with 17, and two scratch arrays sized to the C2.h_2's field b.
     */
    public RC4Cipher(final int pHeight, final X4.d pDigest)
    {

        if (pHeight < 2)
        {
            throw new IllegalArgumentException("height must be >= 2");
        }

        C2.h_2 treeDigest = new C2.h_2(
            pDigest);


        n_2 wots = new n_2();

        wots.b = treeDigest;

        wots.f  = new F2.e_2((X4.d)treeDigest.e, treeDigest.b, 17);

        wots.t = new byte[treeDigest.b];
        wots.u = new byte[treeDigest.b];

        this.state = wots;

        this.index = pHeight;

        // Picks the smallest value from 2 with the same parity as the height: 2 for even heights,
        // 3 for odd ones. Since the height is at least 2, the exception branch is never reached.
        for (int collectRootCalcIndex = 2; ; collectRootCalcIndex++)
        {
            if (collectRootCalcIndex > this.index)
            {
                throw new IllegalStateException("should never happen...");
            }
            if ((this.index - collectRootCalcIndex) % 2 == 0)
            {
                this.length = collectRootCalcIndex;
                break;
            }
        }


        // Builds a key for q5.e_2.b from the digest name, the block size, the parameter fields c
        // and d, and the height; a null name throws NullPointerException first.
        final String name = ((X4.d)((C2.h_2)((n_2)this.state).b)
            .e).b();
        final int size = this.getBlockSize();
        final C2.h_2 params = ((C2.h_2)((n_2)this.state).b);
        if (name == null)
        {
            throw new NullPointerException("algorithmName == null");
        }
        q5.e_2 et = (q5.e_2)q5.e_2.b
            .get(q5.e_2.a(name, size, params.c, params.d, pHeight));
    }

    /**
     * Splits a total height into layers of equal height. For example, 20 and 4 give an inner tree
     * of height 5, 20 and 20 are rejected, and 0 layers throws ArithmeticException at the modulo.
     */
    public RC4Cipher(final int pTotalHeight, final int pLayersLeft, final X4.d pDigest)
    {

        if (pTotalHeight < 2)
        {
            throw new IllegalArgumentException("totalHeight must be > 1");
        }

        if ((pTotalHeight % pLayersLeft) != 0)
        {
            throw new IllegalArgumentException("layers must divide totalHeight without remainder");
        }

        if ((pTotalHeight / pLayersLeft) == 1)
        {
            throw new IllegalArgumentException("height / layers must be greater than 1");
        }


        RC4Cipher tree = new RC4Cipher(pTotalHeight / pLayersLeft, pDigest);
        this.state = tree;

        this.index = pTotalHeight;
        this.length = pLayersLeft;


        // Reads through tree because this.state now holds an RC4Cipher rather than an n_2, so
        // this.getBlockSize would throw ClassCastException.
        final String name = ((X4.d)((C2.h_2)((n_2)tree.state).b)
            .e).b();
        final int size = tree.getBlockSize();
        final C2.h_2 params = ((C2.h_2)((n_2)tree.state).b);
        if (name == null)
        {
            throw new NullPointerException("algorithmName == null");
        }
        q5.d et = (q5.d)q5.d.b
            .get(q5.d.a(name, size, params.c, params.d, pTotalHeight, pLayersLeft));
    }


    /**
     * Reads attributes p_2.g from parser: index 0 sets the first resource id and index 1 the
     * second. When the second id names a layout, that layout is inflated and passed to a new l_2.
     */
    public RC4Cipher(final Context context, XmlResourceParser parser)
    {
        this.state = new ArrayList<>();
        this.length = -1;
        TypedArray attributes = context.obtainStyledAttributes(Xml.asAttributeSet(parser),
                                                      p_2.g);
        final int indexCount = attributes.getIndexCount();
        for (int i = 0; i < indexCount; i++)
        {
            final int index = attributes.getIndex(i);
            if (index == 0)
            {
                this.index = attributes.getResourceId(index, this.index);
            }
            else
            {
                if (index == 1)
                {
                    this.length = attributes.getResourceId(index, this.length);
                    final String resourceTypeName = context.getResources()
                        .getResourceTypeName(this.length);
                    context.getResources().getResourceName(this.length);
                    if ("layout".equals(resourceTypeName))
                    {
                        new l_2().b((ConstraintLayout)LayoutInflater.from(context)
                                  .inflate(this.length, null));
                    }
                }
            }
        }
        // TypedArray must be recycled once reading is finished so the platform can reuse it.
        attributes.recycle();
    }
}
