package bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

public class PreparationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@org.junit.Test
	public void mysplit_keeps_empty_tokens() {
		assertArrayEquals(new String[]{"a", "", "b", ""}, Preparation.mysplit("a..b.", '.'));
		assertArrayEquals(new String[]{""}, Preparation.mysplit("", '.'));
		assertArrayEquals(new String[]{"IL7", "q1k"}, Preparation.mysplit("IL7.q1k", '.'));
	}

	// alleles A/G: A counted in column 7 less column 13, G in column 9 less column 15
	private static String quality(int a, int g, int a_lower) {
		return Preparation.cal_hez_quality("SNP_hez: 60 ref 5 0 A A/G " + a + " 0 " + g + " 0 0 0 " + a_lower + " 0 0 0 ");
	}

	@org.junit.Test
	public void cal_hez_quality_bands() {
		assertEquals("1.0", quality(4, 2, 0));
		assertEquals("1.0", quality(2, 4, 0));
		assertEquals("0.5", quality(12, 2, 0));
		assertEquals("0.0", quality(30, 2, 0));
		assertEquals("0.0", quality(10, 0, 0));
		assertEquals("0.5", quality(16, 2, 4));
	}

	@org.junit.Test
	public void look_for_reads_the_base_and_quality_of_minus_strand_mates() throws Exception {
		String dir = tmp.getRoot().getPath() + "/";
		String chr = "";
		for (int i = 0; i < 100; i++) chr += "ACGTTGCAAG".charAt((i * 7) % 10);
		String mate1 = "", mate2 = "";
		for (char c : chr.substring(0, 60).toCharArray()) mate1 = Preparation.complement(c) + mate1;
		for (char c : chr.substring(40, 76).toCharArray()) mate2 = Preparation.complement(c) + mate2;
		Example.write(dir + "0.snp", "SNP_hez: 60 ref 10 20 " + chr.charAt(9) + " " + chr.charAt(9) + "/X 10 0 10 0 0 0 0 0 0 0\n"
				+ "SNP_hez: 60 ref 60 20 " + chr.charAt(59) + " " + chr.charAt(59) + "/X 10 0 10 0 0 0 0 0 0 0\n");
		// both mates on the minus strand; the SNP at 10 is the 51st base of mate 1, whose quality is C
		Example.write(dir + "0.cigar", "cigar::60 R0.p1k 60 1 - ref 1 60 + 60 M 60\ncigar::37 R0.q1k 36 1 - ref 41 76 + 36 M 36\n");
		Example.write(dir + "mapped0.fastq", "@R0.p1k\n" + mate1 + "\n+\n" + "IIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIICIIIIIIIII\n"
				+ "@R0.q1k\n" + mate2 + "\n+\n" + "555555555555555555555555555555555555\n");
		Preparation.look_for(dir + "0.snp", dir + "0.cigar", dir + "mapped0.fastq", dir + "0.snp_pairs");
		assertEquals("10 " + chr.charAt(9) + " C 60\t60 " + chr.charAt(59) + " 5 37", Example.lines(dir + "0.snp_pairs").get(0));
	}

	@org.junit.Test
	public void combine_pairs_merges_blocks_and_drops_an_inconsistent_bridge() throws Exception {
		String dir = tmp.getRoot().getPath() + "/";
		String snp = "";
		String[] alleles = {"A/T", "C/G", "A/T", "C/G", "A/T"};
		for (int k = 0; k < 5; k++) snp += "SNP_hez: 60 ref " + (10 * k + 24) + " 20 A " + alleles[k] + " 10 0 10 0 0 0 0 0 0 0\n";
		Example.write(dir + "0.snp", snp);
		// one chromosome carries A C A C A at 24..64 and the other T G T G T. The bridges 24-34
		// and 44-54 make two blocks, one from each chromosome, that 34-44, taken last, joins;
		// 54-64 is seen both ways.
		Example.write(dir + "0.snp_pairs", "24 A I 60\t34 C I 60\n44 T I 60\t54 G I 60\n34 G I 60\t44 T I 60\n"
				+ "54 C I 60\t64 A I 60\n54 C I 60\t64 T I 60\n54 C I 60\t64 A I 60\n");
		Preparation.combine_pairs(dir + "0.snp", dir + "0.snp_pairs", dir + "0.snp_blocks", 0.8);
		List<String> blocks = Example.lines(dir + "0.snp_blocks");
		assertEquals(2, blocks.size());
		assertEquals("24 34 44 54 ", blocks.get(0));
		assertTrue(blocks.get(1).equals("A C A C ") || blocks.get(1).equals("T G T G "));
	}
}
