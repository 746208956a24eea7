/*
 * Simulates diploid samples and their sequencing reads. samples_generation places the MS file's
 * segregating sites on a single-sequence reference and writes one FASTA record per drawn
 * haplotype, with every site marked '1' mutated. sequencing reads such a FASTA back and treats
 * records 2i and 2i+1 as the two chromosomes of sample i. It then writes read pairs for that
 * sample to the i-th output file.
 */
package bridge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Random;

public class Simulation {
	
	/**
	 * Draws 2*sample_size haplotype indices uniformly, with replacement, from 0 to
	 * population_size-1.
	 */
	public static void samples_generation(String MS, String ref, String samples, int sample_size, int population_size) {
		Random r=new Random();
		try {
			BufferedReader br1=new BufferedReader(new FileReader(MS));
			// The first four lines are skipped. The fifth must hold the site count as its second
			// space-separated field, and the sixth must hold the positions after a leading label.
			String line_MS=br1.readLine();
			line_MS=br1.readLine();
			line_MS=br1.readLine();
			line_MS=br1.readLine();
			line_MS=br1.readLine();
			int SNP_number=Integer.parseInt(line_MS.split(" ")[1]);
			double[] locations=new double[SNP_number];
			line_MS=br1.readLine();
			String[] locations_string=line_MS.split(" ");
			for (int i=0; i<SNP_number; i++) locations[i]=Double.parseDouble(locations_string[i+1]);
			
			Fasta ref_ori=new Fasta(ref);
			if (ref_ori.seq_num>1) {System.out.println("More than 1 sequence!"); System.exit(1);}
			int[] coordinates=new int[SNP_number];
			// Positions are fractions scaled to the reference length and truncated, e.g. 0.25 on a
			// 1000-base reference gives index 250.
			for (int i=0; i<SNP_number; i++) coordinates[i]=(int)(locations[i]*ref_ori.seq_lengths[0]);
			int[] chrs=new int[2*sample_size];
			// Sorted so the chosen haplotype lines are met in order during a single pass of the
			// file; a line drawn k times is written k times, each as its own chromosome.
			for (int i=0; i<chrs.length; i++) chrs[i]=(int)(r.nextDouble()*population_size);
			Arrays.sort(chrs);
			
			// Each later line is one haplotype, numbered by pop_index from 0. The loop ends at end
			// of file or once every drawn index has been written.
			line_MS=br1.readLine();
			BufferedWriter bw=new BufferedWriter(new FileWriter(samples));
			int pop_index=0, chr_index=0;
			while(line_MS!=null&&chr_index<chrs.length) {
				while (chr_index<chrs.length&&pop_index==chrs[chr_index]) {
					System.out.println("pop_index: "+pop_index+" chr_index:"+chr_index);
					char[] derived=line_MS.toCharArray();
					// A fresh copy of the reference is made for each chromosome, so mutations from
					// one haplotype never carry into another.
					char[] chr=ref_ori.sequences[0].toCharArray();
					for (int i=0; i<coordinates.length; i++) {
						if (derived[i]=='1') {
							System.out.print(i+" "+coordinates[i]+" ");
							System.out.print(chr[coordinates[i]]+" ");
							// Character i of the haplotype line belongs to site i.
							chr[coordinates[i]]=mutate(chr[coordinates[i]]);
							System.out.println(chr[coordinates[i]]+" CHANGED");
						}
					}
					bw.write(">#chr_"+chr_index+"\n");
					for (int i=0; i<chr.length; i++) bw.write(chr[i]);
					bw.write("\n");
					bw.flush();
					chr_index++;
				}
				line_MS=br1.readLine();
				pop_index++;
			}
			br1.close();
			bw.close();
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	public static void sequencing(String samples, String[] fastqs, int reads_len, int insert_size, double sd, double coverage, double error) {
		Random r=new Random();
		try {
			Fasta chrs=new Fasta(samples);
			for (int sample_index=0; sample_index<fastqs.length; sample_index++) {
				BufferedWriter bw=new BufferedWriter(new FileWriter(fastqs[sample_index]));
				char[] chr1=chrs.sequences[2*sample_index].toCharArray();
				char[] chr2=chrs.sequences[2*sample_index+1].toCharArray();
				int total_len=chrs.seq_lengths[2*sample_index];
				// Even the shortest insert from position 0 must fit, or no pair could ever be placed.
				if (2*reads_len+insert_size+(int)(sd*-0.5)>total_len) {
					System.out.println("Sample "+sample_index+": the sequence is too short for a read pair with its insert.");
					bw.close();
					continue;
				}
				// E.g. coverage 10, length 1000 and reads_len 100 give 50 pairs.
				long reads_number=(long)(coverage*total_len/(reads_len*2));  // each read has 2 reads_len
				// Half the pairs come from chr1 and the second loop takes the rest from chr2, so
				// an odd count such as 51 gives 25 and 26.
				long reads_per_chr=reads_number/2;
				for (long i=0; i<reads_per_chr; i++) {
					int loc1=(int)(r.nextDouble()*total_len);
					int loc2=loc1+reads_len+insert_size+(int)(sd*(r.nextDouble()-0.5)); // insert size has a uniform distribution
					// A pair running past the end is dropped and redrawn through i--, so each loop
					// writes exactly its quota.
					if (loc2+reads_len<=total_len) {
						bw.write("@IL"+i+"\n");
						for (int j=loc1; j<loc1+reads_len; j++) bw.write(chr1[j]);
						// The mate is written as the reverse complement and appended to read 1,
						// giving one record of 2*reads_len bases.
						for (int j=loc2+reads_len-1; j>=loc2; j--) bw.write(complement(chr1[j]));
						bw.write("\n+\n");
						bw.write(quality(reads_len));
						bw.write("\n");
						bw.flush();
					}
					else i--;
				}
				// Read numbering continues from reads_per_chr, so names stay distinct within one
				// file.
				for (long i=reads_per_chr; i<reads_number; i++) {
					int loc1=(int)(r.nextDouble()*total_len);
					int loc2=loc1+reads_len+insert_size+(int)(sd*(r.nextDouble()-0.5)); // insert size has a uniform distribution
					if (loc2+reads_len<=total_len) {
						bw.write("@IL"+i+"\n");
						for (int j=loc1; j<loc1+reads_len; j++) bw.write(chr2[j]);
						for (int j=loc2+reads_len-1; j>=loc2; j--) bw.write(complement(chr2[j]));
						bw.write("\n+\n");
						bw.write(quality(reads_len));
						bw.write("\n");
						bw.flush();
					}
					else i--;
				}
				bw.close();
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * The length is 2*len to match the concatenated pair in each record.
	 */
	public static char[] quality(int len) {
		char[] quality=new char[2*len];
		for (int i=0; i<2*len; i++) quality[i]='I';
		return quality;
	}
	
	/**
	 * Swaps a base for its complementary base in upper case; any other character becomes 'N'.
	 */
	public static char mutate(char base) {
		char result='N';
		if (base=='A'||base=='a') result='T';
		else if (base=='T'||base=='t') result='A';
		else if (base=='C'||base=='c') result='G';
		else if (base=='G'||base=='g') result='C';
		return result;	
	}

	/**
	 * Unlike mutate, keeps the case and passes other characters through unchanged.
	 */
	public static char complement(char base) {
		char result='N';
		if (base=='A') result='T';
		else if (base=='T') result='A';
		else if (base=='C') result='G';
		else if (base=='G') result='C';
		else if (base=='a') result='t';
		else if (base=='t') result='a';
		else if (base=='c') result='g';
		else if (base=='g') result='c';
		else result=base;
		return result;
	}
	
}
