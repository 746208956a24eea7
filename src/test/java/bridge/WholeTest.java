/*
 * Tests Whole on tiny snp and block files: init_guess placing a block's alleles on each
 * individual's first haplotype, generate_partition cutting the sites into consecutive runs, and
 * ligate joining two sampled partitions.
 */
package bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

public class WholeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// two individuals at SNPs 100, 200, 300, 400; individual 0 has a block whose alleles are on
	// its second line at 100 and 300 and on its first at 400
	private Whole whole(int partition_size) throws Exception {
		String dir = tmp.getRoot().getPath() + "/";
		// Two individuals at four sites; each allele line keeps the trailing space the reader
		// expects.
		Example.write(dir + "snp_file.txt", "2\n4\nP 100 200 300 400\nSSSS\n#indi0\nA C G T \nT C C A \n#indi1\nA G G T \nA C G T \n");
		Example.write(dir + "block_file.txt", "#indi0\n100 300 400 \nT C T \n#indi1\n");
		return new Whole(dir + "snp_file.txt", dir + "block_file.txt", dir + "quality_file.txt", partition_size, 1, 1, 20.0);
	}

	@org.junit.Test
	public void init_guess_follows_the_blocks() throws Exception {
		Whole w = whole(20);
		w.init_guess();
		// The block T C T at 100, 300 and 400 swaps individual 0's alleles at those sites, so A C
		// G T / T C C A becomes T C C T / A C G A, while individual 1 without blocks stays as
		// read.
		assertArrayEquals(new String[]{"T", "C", "C", "T"}, w.haplotypes[0]);
		assertArrayEquals(new String[]{"A", "C", "G", "A"}, w.haplotypes[1]);
		assertArrayEquals(new String[]{"A", "G", "G", "T"}, w.haplotypes[2]);
		assertArrayEquals(new String[]{"A", "C", "G", "T"}, w.haplotypes[3]);
	}

	@org.junit.Test
	public void generate_partition_covers_every_snp_once() throws Exception {
		Whole w = whole(3);
		// Repeated because the cuts may vary between calls; every run must tile sites 0 to 3 with
		// no gap or overlap.
		for (int run = 0; run < 20; run++) {
			w.generate_partition();
			int next = 0;
			for (Partition par : w.partitions) {
				assertEquals(next, par.start);
				assertTrue(par.end >= par.start);
				next = par.end + 1;
			}
			assertEquals(4, next);
		}
	}

	@org.junit.Test
	public void ligate_leaves_a_homozygous_block_site_alone() throws Exception {
		// individual 0 is T/T at 400, where individual 1 is T/A, and its block takes in 400 too
		String dir = tmp.getRoot().getPath() + "/";
		// Individual 0 is homozygous T at 400, so only its first three block sites constrain the
		// phase.
		Example.write(dir + "snp_file.txt", "2\n4\nP 100 200 300 400\nSSSS\n#indi0\nA C G T \nT G C T \n#indi1\nA C G T \nA C G A \n");
		Example.write(dir + "block_file.txt", "#indi0\n100 200 300 400 \nA G G T \n#indi1\n");
		Whole w = new Whole(dir + "snp_file.txt", dir + "block_file.txt", dir + "quality_file.txt", 20, 1, 1, 20.0);
		w.init_guess();
		Partition par1 = new Partition(0, 1, w.ind_num, w.theta, w.block_keys2alleles, w.haplotypes, w.other_allele);
		Partition par2 = new Partition(2, 3, w.ind_num, w.theta, w.block_keys2alleles, w.haplotypes, w.other_allele);
		par1.sampling(5, 5, 1);
		par2.sampling(5, 5, 1);
		// either orientation of a partition is as likely; take the one that breaks the block at the cut
		String[] row = par2.haplotypes[0];
		par2.haplotypes[0] = par2.haplotypes[1];
		par2.haplotypes[1] = row;
		Partition all = w.ligate(par1, par2, 40, 5, 5, 1);
		Set<String> phase = new HashSet<>(Arrays.asList(String.join("", all.haplotypes[0]), String.join("", all.haplotypes[1])));
		// The block's A G G must end up on one haplotype across the cut, with T kept at 400 on
		// both.
		assertEquals(new HashSet<>(Arrays.asList("AGGT", "TCCT")), phase);
	}
}
