package torsalor.up.standard.layout;

/**
 * Wraps a line's click action so that it runs only while that line is not disabled; a null action
 * is skipped.
 */
class SelectorLineClick implements Runnable {
	final SelectorLayout.SelectorLine line;
	private final Runnable onClick;
	SelectorLineClick(SelectorLayout.SelectorLine line, Runnable runnable) {
		this.line = line;
		this.onClick = runnable;
	}
	@Override
	public void run() {
		if (line.disabled) return;
		if (onClick != null) onClick.run();
	}
}
