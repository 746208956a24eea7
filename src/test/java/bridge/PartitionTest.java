/*
 * Unit tests for Partition: remove_pair on mirror rows, compare's printed mismatch report, and
 * sampling on a one-individual, three-site partition that the helper builds from a fixed phase and
 * the given blocks.
 */
package bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

public class PartitionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@org.junit.Test
	public void remove_pair_keeps_one_of_each_mirror_pair() {
		// AC and TG are mirrors, as are AG and TC; the != checks require exactly one of each pair
		// to be kept.
		String[][] rows = {{"A", "C"}, {"T", "G"}, {"A", "G"}, {"T", "C"}};
		Set<String> kept = new HashSet<>();
		for (String[] row : Partition.remove_pair(rows)) kept.add(String.join("", row));
		assertEquals(2, kept.size());
		assertTrue(kept.contains("AC") != kept.contains("TG"));
		assertTrue(kept.contains("AG") != kept.contains("TC"));
	}

	@org.junit.Test
	public void compare_reports_a_mismatch_at_the_last_snp() throws Exception {
		String right = tmp.getRoot().getPath() + "/right.txt";
		Example.write(right, ">a\nACGT\n>b\nTGCA\n");
		Partition par = new Partition();
		par.start = 0;
		par.end = 3;
		par.partition_length = 4;
		par.ind_num = 1;
		// Against the truth ACGT and TGCA only the last site is wrong, on both lines.
		par.haplotypes = new String[][]{{"A", "C", "G", "A"}, {"T", "G", "C", "T"}};
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// compare prints to System.out, which is captured here and restored in finally, so a
		// failure never leaves output redirected.
		System.setOut(new PrintStream(printed));
		try {
			par.compare(new Fasta(right));
		} finally {
			System.setOut(out);
		}
		assertEquals(Arrays.asList("Par: from 0 to 3 : At ind 0: 1", "3 "), Arrays.asList(printed.toString().split("\\R")));
	}

	// one individual phased A C G / T G C at positions 0, 1, 2, with the given blocks as positions, alleles, ...
	@SuppressWarnings("unchecked")
	private static Partition partition(String[]... blocks) {
		// One map per individual, keyed by position arrays; arrays hash by identity, so two blocks
		// on the same positions, as in the contradiction test, stay separate entries.
		HashMap<String[], String[]>[] block_keys2alleles = new HashMap[]{new HashMap<String[], String[]>()};
		for (int b = 0; b < blocks.length; b += 2) block_keys2alleles[0].put(blocks[b], blocks[b + 1]);
		String[][] haps = {{"A", "C", "G"}, {"T", "G", "C"}};
		// Keys join site and allele, so "0 A" gives T and "0 T" gives A.
		HashMap<String, String> other_allele = new HashMap<>();
		for (int j = 0; j < 3; j++) {
			other_allele.put(j + " " + haps[0][j], haps[1][j]);
			other_allele.put(j + " " + haps[1][j], haps[0][j]);
		}
		return new Partition(0, 2, 1, 20.0, block_keys2alleles, haps, other_allele);
	}

	private static String phase(Partition par) {
		return String.join("", par.haplotypes[0]) + " " + String.join("", par.haplotypes[1]);
	}

	@org.junit.Test
	public void sampling_takes_the_only_phase_the_blocks_allow() {
		// 0-1 puts A with G and 1-2 puts C with C: only T C C / A G G fits both
		Partition par = partition(new String[]{"0", "1"}, new String[]{"A", "G"}, new String[]{"1", "2"}, new String[]{"C", "C"});
		par.sampling(1, 1, 1);
		assertEquals("TCC AGG", phase(par));
	}

	@org.junit.Test
	public void sampling_keeps_the_phase_when_the_blocks_contradict() {
		// One block says A goes with C and the other A with G; no phase fits both, so sampling
		// keeps the starting ACG and TGC.
		Partition par = partition(new String[]{"0", "1"}, new String[]{"A", "C"}, new String[]{"0", "1"}, new String[]{"A", "G"});
		par.sampling(1, 1, 1);
		assertEquals("ACG TGC", phase(par));
	}
}
