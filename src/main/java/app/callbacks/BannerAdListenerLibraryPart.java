// Library member that R8 merged into BannerAdListener (a Google Play ads listener forwarding a load
// error to Lo, kind 2): reached by nothing, kept out of the build.
package app.callbacks;

import com.google.android.gms.internal.ads.Lo;

import java.util.Objects;

public final class BannerAdListenerLibraryPart extends C1.d {
	public final int kind;
	public final Object target;

	public BannerAdListenerLibraryPart(Lo target) {
		super();
		this.kind = 2;
		Objects.requireNonNull(target);
		this.target = target;
	}

	@Override
	public void b(C1.m_2 m) {
		switch (kind) {
			case 2: {
				String v = Lo.g4(m);
				((Lo)target).d4(v);
				break;
			}
			default: {
				break;
			}
		}
	}
}
