/*
 * Command-line tool that rebuilds phasing inputs from per-individual alignment files in a
 * directory, then rewrites a PHASE or fastPHASE output using the resulting block file. The options
 * are -d, -n, -t and -p, each followed by its value, and fewer than eight arguments prints usage
 * and exits. Preparation must finish before improvement, because improvement reads block_file.
 */
package bridge;

public class Hi{
	public static void main(String[] args){
		
		if (args.length < 8){
			
			System.out.println("Haplotype Improver, version 0.1, coded by Jordan Smith");
			System.out.println("\nUsage: java [-Xmx1000m] -jar Hi.jar -d <my_dir> -n <sample_size> -t <type_of_phasing_tool> -p <phasing output> ");
			System.out.println("\nWhere the option -Xmx1000m specifies the memory to be used is 1000m. \nPlease modify it according to the " +
					"magnitude of your application and your resource. \nThe option -t can be specified as PHASE or fastPHASE.");
			System.exit(1);
		}

		String dir = "";
		int ind_num = 0;
		String type_phasing_tool = "";
		String phasing_output = "";
		// Options can come in any order, and a repeated flag keeps its last value. An option that
		// is absent keeps its default of an empty string or 0.
		for(int i=0;i<args.length;i++){
			if(args[i].startsWith("-")){
				
				if(args[i].equals("-d")){
					dir = args[i+1];
				}
				if(args[i].equals("-n")){
					ind_num = Integer.parseInt(args[i+1]);
				}
				if(args[i].equals("-t")){
					type_phasing_tool = args[i+1];
				}
				if(args[i].equals("-p")){
					phasing_output = args[i+1];
				}
			}
		}
		
		// This check runs before any file work, and the match is case-sensitive, so "phase" is
		// rejected.
		if(!type_phasing_tool.equals("PHASE") && !type_phasing_tool.equals("fastPHASE")){
			System.out.println("Currently Hi only supports PHASE and fastPHASE output format.");
			System.exit(1);
		}
		
		//files:
		String[] snp_files = new String[ind_num];
		String[] blocks_files = new String[ind_num];
		String snp_file = dir + "snp_file.txt";
		String quality_file = dir + "quality_file.txt";
		String block_file = dir + "block_file.txt";
		
		double confi_threshold = 0.8;
		
	    // If -n is 0 or missing, this loop does nothing and prepare_files receives empty arrays.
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
		
		Preparation.prepare_files(snp_files, blocks_files, snp_file, quality_file, block_file);
				
		// Call PostProcess.improve_error_PHASE or PostProcess.improve_error_fastPHASE
		if(type_phasing_tool.equals("PHASE")){
			//* PHASE
			// The result goes beside the phasing output with ".hi" appended, e.g. out.txt becomes
			// out.txt.hi.
			String improved_PHASE = phasing_output + ".hi";
			PostProcess.improve_error_PHASE(phasing_output, block_file, improved_PHASE);
		
		} else if(type_phasing_tool.equals("fastPHASE")){
			
			//* fastPHASE
			String improved_fastPHASE = phasing_output + ".hi";
					
			// fastPHASE improvement also needs the merged snp_file written by prepare_files, which
			// is passed here as its first argument.
			PostProcess.improve_error_fastPHASE(snp_file, phasing_output, block_file,
					improved_fastPHASE);	
		}
	}
	
	
}
