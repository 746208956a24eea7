/*
 * Turns per-individual alignment results in a directory into the combined input files for phasing.
 * For each individual i, it writes a SNP-pair file from i.snp, i.cigar and mappedi.fastq, then
 * combines those pairs into a block file using a confidence threshold of 0.8. After all
 * individuals are done, their SNP and block files are merged into snp_file, quality_file and
 * block_file.
 */
package bridge;

public class AfterSsaha{
	public static void main(String[] args){
		
		if (args.length < 2){
			
			System.out.println("Usage: <dir> <individual number>");
			System.exit(1);
		}

		int ind_num = Integer.parseInt(args[1]);//input
		
		String dir = args[0];
		
		//files:
		String[] snp_files = new String[ind_num];
		String[] blocks_files = new String[ind_num];
		String snp_file = dir + "snp_file.txt";
		String quality_file = dir + "quality_file.txt";
		String block_file = dir + "block_file.txt";
		
		double confi_threshold = 0.8;
		
		
	    // The index i is both the file-name prefix and the array slot, so the arrays given to
	    // prepare_files are ordered by individual.
	    for(int i=0;i<ind_num;i++){
		      
	    	String snp = dir + i + ".snp";
	    	snp_files[i] = snp;
	    	String cigar = dir + i + ".cigar";
	    	String reads = dir + "mapped" + i + ".fastq";
	    	String snp_pairs = dir + i + ".snp_pairs";
	    	String snp_blocks = dir + i + ".snp_blocks";
	    	blocks_files[i] = snp_blocks;
	    	
	    	System.out.println("---------------------------\n"+i+"th individual:");					    	

	    	Preparation.look_for(snp, cigar, reads, snp_pairs);
	    	Preparation.combine_pairs(snp, snp_pairs, snp_blocks, confi_threshold);
			
	    }
		
		// This runs only after the loop, because it needs every individual's SNP and block file.
		Preparation.prepare_files(snp_files, blocks_files, snp_file, quality_file, block_file);
		
	}
	
	
}
