/*
 * Calls PostProcess.improve with one block written as positions:alleles, confidences per site, and
 * a fixed two-haplotype phase at positions 5, 15 and 25, and checks the two lines returned.
 */
package bridge;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

public class PostProcessTest {

	private static final String[] POSITIONS = {"5", "15", "25"};
	private static final String[][] PHASED = {{"A", "C", "G"}, {"T", "G", "C"}};

	private static String improve(String block, double... confidence) {
		return PostProcess.improve(new HashSet<>(Arrays.asList(block)), confidence, PHASED, POSITIONS);
	}

	@org.junit.Test
	public void improve_puts_the_block_on_the_more_confident_side() {
		// 5 and 15 agree with haplotype 0, 25 with haplotype 1
		assertEquals("A C C \nT G G \n", improve("5 15 25:A C C", 0.9, 0.9, 0.6));
		// Here 25 alone has confidence 2, above 0.9 + 0.9, so the block's side flips.
		assertEquals("T G G \nA C C \n", improve("5 15 25:A C C", 0.9, 0.9, 2));
	}

	@org.junit.Test
	public void improve_changes_nothing_on_a_tie() {
		assertEquals("A C G \nT G C \n", improve("5 25:A C", 1, 1, 1));
	}
}
