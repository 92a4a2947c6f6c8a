/*
 * Applies typed input to the option's score, passing the current score to Utils.getInt as the
 * fallback value.
 */
package torsalor.up.util.alarm;

import torsalor.up.util.Utils;

class ScoreInputListener extends Utils.StringRunnable {

    final ScoreSetter owner;
    private final Option option;

    ScoreInputListener(final ScoreSetter owner, final Option option) {
        this.owner = owner;
        this.option = option;
    }

    @Override
    public void run(final String input) {
        option.score = Utils.getInt(input, option.score);
    }
}
