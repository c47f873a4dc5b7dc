// Library member that R8 merged into DelayedTask (androidx.emoji2 EmojiCompatInitializer's load
// runnable, task 2): reached by nothing, kept out of the build.
package ads;

import trace.TraceSection;

public final class DelayedTaskLibraryPart implements Runnable {
	public final int taskId;

	public DelayedTaskLibraryPart(int idx) {
		taskId = idx;
	}

	@Override
	public final void run() {
		switch (taskId) {
			case 2:
				// end runs in finally, so the trace section stays paired even if initialisation
				// throws.
				try {
					TraceSection.begin("EmojiCompat.EmojiCompatInitializer.run");
					if (androidx.emoji2.text.j_2.j != null) {
						androidx.emoji2.text.j_2.a().c();
					}
				} finally {
					TraceSection.end();
				}
				break;
		}
	}
}
