package bridge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

//name every haplotypes! This is the every first step i.e. when initalizing the nucleotides were added by simple rules
// S0--st0--ed0--st1--ed1--st2---.......-----S1
public class Whole {
	public int max_partition_size ; //how many residues in the peice
	public int iteration_times ; // how many burn-in sampling rounds are run for each partition
	public int pl_times;   // repetition of partitioning and ligation
	public double theta;
	public int ind_num;
	public int snp_num;
	public String[] snp_keys;
	public HashMap<String, String> keys_snp;
	//example: haplotypes[ind][snp_index] mean the No snp_index snp in haplotype [ind]
	public String[][] haplotypes;
	public HashMap<String,String> other_allele; //index + original allele----> other allele
	// get the correspond allele for the same block from different individual
	public HashMap<String[], String[]>[] block_keys2alleles;    //blocks:----block_lengths, block_keys, block_alleles
	public HashMap<String, String[]>[] block_keys;

	public Partition[] partitions;
	public Whole(String snp_file, String block_file, String quality_file, int partition_size, int pl_times, int iteration_times, double theta){
		this.keys_snp = new HashMap<String, String>();
		this.other_allele = new HashMap<String, String>();
		this.max_partition_size = partition_size;
		this.iteration_times = iteration_times;
		this.pl_times = pl_times;
		this.theta = theta;
		//read the snp file and block file
		try{
			BufferedReader br_snp = new BufferedReader(new FileReader(snp_file));
			BufferedReader br_b = new BufferedReader(new FileReader(block_file));
			String line_snp = br_snp.readLine();
			//first line: number of individuals, second line: number of snps
			this.ind_num = Integer.parseInt(line_snp);
			this.snp_num = Integer.parseInt(br_snp.readLine());
			this.snp_keys = new String[this.snp_num];
			
			// This is the header line of SNP names. Its first token is skipped, so it needs at
			// least snp_num + 1 tokens.
			String[] temp = br_snp.readLine().split(" ");
			for (int i = 0; i < this.snp_num; i ++){
				this.snp_keys[i] = temp[i + 1];
				this.keys_snp.put(temp[i + 1], Integer.toString(i));
			}//for
			
			//define the array for phase
			this.haplotypes = new String[this.ind_num * 2][this.snp_num];
			//the line is empty
			String line_empty = br_snp.readLine();
			//process the input, record genotype in "this.haplotype"
			for (int i = 0; i < this.ind_num; i ++){


				// Each individual takes three lines: one unused line, then its two space-separated
				// haplotypes with at least snp_num alleles each.
				String line_ind = br_snp.readLine(); //instead of name, position this has not been used yet
				String line_hap1 = br_snp.readLine();
				this.haplotypes[2*i] = line_hap1.split(" ");
				String line_hap2 = br_snp.readLine();
				this.haplotypes[2*i + 1] = line_hap2.split(" ");
				for (int j = 0; j < this.snp_num; j ++){
					if(!this.haplotypes[2*i][j].equals(this.haplotypes[2*i + 1][j]))
					{
						// Only heterozygous sites get entries, stored both ways, so the key "index
						// allele" gives the other allele. For example, alleles A and G at SNP 3
						// give "3 A"->G and "3 G"->A. A later individual with the same key
						// overwrites the value.
						this.other_allele.put(Integer.toString(j) + " " + this.haplotypes[2*i][j], this.haplotypes[2*i + 1][j]);
						this.other_allele.put(Integer.toString(j) + " " + this.haplotypes[2*i + 1][j], this.haplotypes[2*i][j]);
					}//if
				}//for
			}//for i
			
			//initialization of the this.block_keys
			this.block_keys = new HashMap[this.ind_num];
			for (int i = 0; i < this.ind_num; i ++){block_keys[i] = new HashMap<String, String[]>();}
			
			//save every block information of all the individuals
			//Example: block_keys2alleles[ind]--HashMap<String[], String[]>;
			//Each String[] saves the blocks position
			this.block_keys2alleles = new HashMap[this.ind_num];
			for (int i = 0; i < this.ind_num; i ++){this.block_keys2alleles[i] = new HashMap<String[], String[]>();}

			String line_block = br_b.readLine();
			int ind_index = -1;
			while (line_block != null){
				//find the line begin with "#"
				if (line_block.startsWith("#")){
					ind_index += 1;
				}
				else{
					// Lines before the first "#" are skipped. Each "#" line starts the next
					// individual, in file order.
					line_block = br_b.readLine();
					continue;
				}
				line_block = br_b.readLine();
				// After a "#" line, lines come in pairs: SNP names, then the alleles at those SNPs
				// in the same order, until the next "#" or the end of the file.
				while (line_block != null && !line_block.startsWith("#") ){
					String[] keys = line_block.split(" ");
					for (int ii = 0 ; ii < keys.length; ii ++){
						if (this.keys_snp.containsKey(keys[ii])){
							// Block SNP names become index strings. An unknown name stays as
							// written and only a message is printed.
							keys[ii] = this.keys_snp.get(keys[ii]);
						}else{
							System.out.println("Wrong @ this.keys_snp.get(keys[i])");
						}
					}

					line_block = br_b.readLine();
					String[] alleles = line_block.split(" ");
					// The key array itself is the map key, and arrays hash by identity. Later
					// lookups must therefore reuse this same array object, as the key-set
					// iterations do.
					block_keys2alleles[ind_index].put(keys, alleles); //block_keys record every SNPs position in this block
					// A SNP listed in several blocks of one individual ends up pointing to the
					// last of those blocks read.
					for(int j = 0; j < keys.length; j ++)
					//use block_keys to link the snp to every block (there may be several blocks hit simultaneously by this gene)
					{block_keys[ind_index].put(keys[j], keys);}


					line_block = br_b.readLine();
				}//while
			}//while
			br_snp.close();
			br_b.close();
		}
		catch(Exception e)
		{
			// Any read or parse error is only printed. The constructor then returns with whatever
			// fields were filled so far.
			e.printStackTrace();
		}
	}//public Whole
			
	/**
	 * init_guess runs once before any partitioning, so every round starts from the block-based
	 * phase written into this.haplotypes.
	 */
	public void analysis(){
		//initialize phase for each individual
		init_guess();
		//repeat (partition, ligation) pl_times
		for (int par_index = 0; par_index < this.pl_times; par_index++){
			//partition
			this.generate_partition();
			
			//burn-in sampling and main sampling
			for(int i = 0; i < this.partitions.length; i ++){
				for(int j = 0; j < this.iteration_times; j ++){
					this.burnin_sampling(i);
				}// for j
			}//for i
			this.main_sampling();
		}//for par_index
	}//public
	
	//INITIALIZE GUESS: update the phasing information accrding to the genotype and block information
	public void init_guess(){

		for (int ind_index = 0; ind_index < this.ind_num; ind_index ++){
			//temp containing all the block information for a individual
			Set<String[]> block_key_set = this.block_keys2alleles[ind_index].keySet();
			Iterator it = block_key_set.iterator();
			
			// Blocks are applied in map iteration order, so where two blocks of one individual
			// share a SNP, the one visited last wins.
			while(it.hasNext()){
				String[] keys = (String[])it.next();
				String[] values = this.block_keys2alleles[ind_index].get(keys);
				int len = keys.length;
				int[] snps = new int[len];
				for (int i = 0; i < len; i ++){
					snps[i] = Integer.parseInt(keys[i]);
					// The first haplotype takes the block alleles and the second takes the
					// matching other allele. A site where the individual is homozygous fixes no
					// phase and is left as it is.
					if (this.haplotypes[2*ind_index][snps[i]].equals(this.haplotypes[2*ind_index + 1][snps[i]])){ continue; }
					this.haplotypes[2*ind_index][snps[i]] = values[i];
					if (this.other_allele.containsKey(keys[i] + " " + values[i])){
						this.haplotypes[2*ind_index + 1][snps[i]] = this.other_allele.get(keys[i] + " " + values[i]);
					} else {
						System.out.println("Wrong @ this.other_allele.containsKey(keys[i]+values[i])");
					}//else
				}//for i
			}//while
		}//for ind_index
	}//init_guess

	//PARTITION

        //arbitrary cut in length
    public void generate_partition(){
		// This bounds the number of cuts. The smallest step is max_partition_size - 2, so
		// max_partition_size must exceed 2. For example, 10 SNPs with size 4 give 10/2+1 = 6 steps
		// at most, and cuts holds 7 entries.
		int max_par_num = (this.snp_num / (max_partition_size - 2)) + 1;
        int[] cuts = new int[max_par_num + 1];
		int par_num = 0;
		int index = 0;
		cuts[index] = 0;
		// Each step adds size, size-1 or size-2, with about a third chance each, and the last cut
		// is clamped to snp_num - 1. With snp_num at most 1 the loop never runs and no partitions
		// are made.
		while (cuts[index] < this.snp_num - 1 ){
			double ran = Test.randomNumber();
			if (ran <= 0.33){
				index = index + 1;
				cuts[index] = cuts[index - 1] + max_partition_size;
				if (cuts[index]>= (this.snp_num)) cuts[index] = (this.snp_num - 1);
			}
			else if (ran <= 0.66){
				index = index + 1;
				cuts[index] = cuts[index - 1] + max_partition_size - 1;
				if (cuts[index]>= (this.snp_num)) cuts[index] = (this.snp_num - 1);
			}
			else{
				index = index + 1;
				cuts[index] = cuts[index - 1] + max_partition_size - 2;
				if (cuts[index]>= (this.snp_num)) cuts[index] = (this.snp_num - 1);
			}
		}//while
		this.partitions = new Partition[index];
		System.out.println(index);

		// Partitions are inclusive ranges cuts[p]..cuts[p+1]-1. The last one also takes
		// cuts[index] = snp_num - 1, so together they cover every SNP exactly once.
		for (int par_index = 0; par_index < index; par_index ++){
			if (par_index != index - 1){
				this.partitions[par_index] = new Partition(cuts[par_index], cuts[par_index + 1] - 1,
						this.ind_num, this.theta,  this.block_keys2alleles, this.haplotypes,  this.other_allele);
			}
			else{
				this.partitions[par_index] = new Partition(cuts[par_index], cuts[par_index + 1],
						this.ind_num, this.theta,  this.block_keys2alleles, this.haplotypes,  this.other_allele);
			}
		}//for
	}//generate_partition
	
	
	//Given two partitions, accomplish the ligation
	public Partition ligate_without_block(Partition par1, Partition par2, int B, int burn_in_times, int further_times, int thinning_interval){
		
		//initialization of the new partition
		Partition par_new = new Partition();
		
		// set new partition basic information
		par_new.ind_num = this.ind_num; 
		par_new.theta = this.theta;
		// Only adjacent partitions are merged. Otherwise a message is printed and start and end
		// are not set here.
		if (par1.end + 1 != par2.start){
			System.out.println("Not adjuncent partitions!");
		}
		else{
			par_new.start = par1.start;
			par_new.end = par2.end;
		}
		// The length is the sum of both parts, which equals end - start + 1 when they are
		// adjacent.
		par_new.partition_length = par1.partition_length + par2.partition_length;
		//set par_new.block_keys2alleles
		par_new.block_keys2alleles = new HashMap[par_new.ind_num];
		for (int i = 0; i < par_new.ind_num;i ++){
			par_new.block_keys2alleles[i] = new HashMap<String[], String[]>();
		}
		
		//par_new.block_information: every individual's blocks with at least two sites inside the new partition
		for(int ind = 0; ind < par_new.ind_num; ind ++){

			Set<String[]> total_blocks_key_set = this.block_keys2alleles[ind].keySet();
			Iterator it = total_blocks_key_set.iterator();			
			
			while(it.hasNext()){
				String[] string_keys = (String[]) it.next();
				int len = string_keys.length;
				//how many sites locate in the new ligated partition
				int hits_number = 0; 
				int st = -1;
				int ed = -1;
				
				// This records the first key inside [start, end] and how many keys fall inside.
				// Blocks with fewer than two such sites are skipped below.
				for (int i = 0; i < len ; i++){
					int key = Integer.parseInt(string_keys[i]);
					if (key <= par_new.end && key >= par_new.start ){
						if (hits_number == 0){
							st = i;
						}//if
						hits_number += 1;
					}//if
				}//for i
				
				if (hits_number <= 1){continue;}
				else{ed = st + hits_number - 1;}

				String[] allele_whole = new String[0];
				// The map matches String[] keys by identity; this lookup succeeds because
				// string_keys came from this map's own key set.
				if(this.block_keys2alleles[ind].containsKey(string_keys)){
					allele_whole = this.block_keys2alleles[ind].get(string_keys);
				} else {
					System.out.println("Wrong @ this.block_keys2alleles[ind].containsKey(string_keys)");
				}//else
				String[] value = new String[hits_number];
				String[] alleles = new String[hits_number];
				// The kept slice runs from the first hit for hits_number entries. It equals the
				// hit sites only when they are consecutive in the key array.
				for (int i = st; i <= ed; i ++){
					value[i - st] = string_keys[i];
					alleles[i - st] = allele_whole[i];
				}
				
				par_new.block_keys2alleles[ind].put(value, alleles);
				
			}//while
		}//for ind
		
		//initialization of the par_new.haplotypes and the first period---directly concatenation of previous twice
		par_new.haplotypes = new String[par_new.ind_num * 2][par_new.partition_length];
		// par1's alleles fill columns 0..len1-1 and par2's follow, so the new rows start as the
		// plain concatenation of the two parts.
		for (int ind = 0; ind < par_new.ind_num; ind ++){
			for (int i = 0; i < par1.partition_length; i ++){
				par_new.haplotypes[2 * ind][i] = par1.haplotypes[2 * ind][i];
				par_new.haplotypes[2 * ind + 1][i] = par1.haplotypes[2 * ind + 1][i];
			}
			for (int i = 0; i < par2.partition_length; i ++){
				par_new.haplotypes[2 * ind]    [i + par1.partition_length] = par2.haplotypes[2 * ind][i];
				par_new.haplotypes[2 * ind + 1][i + par1.partition_length] = par2.haplotypes[2 * ind + 1][i];
			}
		}
		
		
		//right values: <index + original allele, other allele>; only sites inside the new partition are copied
		Set<String> other_allele_key_set = this.other_allele.keySet();
		Iterator it = other_allele_key_set.iterator();
		
		while(it.hasNext()){
			String string_key = (String)it.next();
			// Keys have the form "index allele". Only sites within [start, end] are copied, and
			// positions keep their global numbering.
			int key = Integer.parseInt(string_key.split(" ")[0]);
			
			if (key <= par_new.end && key >= par_new.start ){
				if (this.other_allele.containsKey(string_key)){
					par_new.other_allele.put(string_key, this.other_allele.get(string_key));
				} else {
					System.out.println("Wrong @ Initiate par_new.other_allele");
				}//else
			}//if
		}//while
		
		//par_new.hets: the primary heterozygous genotypes;
		par_new.hets = new int[par_new.ind_num][]; 
		// hets[ind] lists, in increasing order, the positions relative to par_new.start where the
		// two haplotypes differ.
		for (int ind = 0 ; ind < par_new.ind_num; ind ++){
			int[] temp = new int[par_new.partition_length];
			int temp_index = 0;
			
			for (int j = 0; j < par_new.partition_length; j ++){
				if (!par_new.haplotypes[ind*2][j].equals(par_new.haplotypes[ind*2 + 1][j])){
					temp[temp_index] = j;
					temp_index += 1;
				}//if
			}//for
			par_new.hets[ind] = new int[temp_index];
			for (int k = 0; k < temp_index; k ++){
				par_new.hets[ind][k] = temp[k];
			}//for k
		}

		// here we can give up a high threshhold when an individual's haplotype is known
		//about when to update and when not to update an individual
		par_new.known_hap = new boolean[2 * par_new.ind_num];
		
		for (int i = 0; i < 2 * par_new.ind_num; i ++){
			par_new.known_hap[i] = false;
		}//for
		
		//par_new.hets[ind][i]--left--one combination need at least two het positions, with ind_num dimensions to specify ind
		
		par_new.hets_combinations = new String[par_new.ind_num][][];
		//denote the probability for every H_C
		par_new.hets_combi_probs = new double[par_new.ind_num][];
		//temparaily store 
		par_new.ind_mode = new int[par_new.ind_num][];
		

		//when pupulation sampling, no fixed frequency 
		//count every haplotype of the new partition in hap_counts
		for (int i = 0; i < par_new.haplotypes.length; i ++){
			String current = "";
			for (int j = 0; j < par_new.haplotypes[i].length; j ++){
				current = current + par_new.haplotypes[i][j];
			}
			// Each haplotype row is counted by its concatenated alleles, so the counts add up to
			// 2*ind_num.
			if (par_new.hap_counts.containsKey(current)){
				int count = Integer.parseInt(par_new.hap_counts.get(current))+1;
				par_new.hap_counts.put(current, Integer.toString(count));
			} else {
				par_new.hap_counts.put(current, "1");
			}
			
		}
		
		for (int ind = 0; ind < par_new.ind_num; ind ++){


			if (ind == 11){
				System.out.println("let us debug");
			}
			int het_num = par_new.hets[ind].length;
			// With no heterozygous site both haplotypes are fixed, so the individual is marked
			// known and no combinations are built for it.
			if (par_new.hets[ind].length == 0 ){
				par_new.known_hap[2*ind] = true;
				par_new.known_hap[2*ind + 1] = true;
				System.out.println("All hom!--at individual " + ind +" updating");
				//all homogeneous
				continue;
			}
			
			String[][] possible_hets_com_par1 = par1.candidate_for_ligation(ind, B) ;
			String[][] possible_hets_com_par2 = par2.candidate_for_ligation(ind, B) ;
			//C(B, ind)^2 produced combination
			int potential_het_com_num = possible_hets_com_par1.length * possible_hets_com_par2.length;
			String[][] possible_het_com = new String[potential_het_com_num][het_num];
			
			for (int i1 = 0; i1 < possible_hets_com_par1.length; i1 ++){
				for (int i2 = 0; i2 < possible_hets_com_par2.length; i2 ++){
					// Row-major product: with 3 candidates from par1 and 4 from par2, pair (2,1)
					// lands in row 2*4+1 = 9 of 12. Each row holds par1's het alleles, then
					// par2's, so het_num must equal the sum of both partitions' het counts.
					int number = i1*possible_hets_com_par2.length + i2 ;
					// one hetcom generated by i1 and i2 
					for (int k = 0; k < par1.hets[ind].length; k ++){
						possible_het_com[number][k] = possible_hets_com_par1[i1][k];
					}//for
					
					for (int k = 0; k < par2.hets[ind].length; k ++){
						possible_het_com[number][k + par1.hets[ind].length] = possible_hets_com_par2[i2][k];
					}//for
				}//for
			}//for
			
			
			//correspond to see whether have the index k entry one position,(positive) if yes, then will be eliminated
			//populate the possible_hets_com
			String[][] possible_het_com_rm = Partition.remove_pair(possible_het_com);
			//get the valid  index, i.e. index of that possible combination still remains in further analysis
			
			//from possible_het_com_rm delete those combination with 0 possibility, the updated combination will be put in par_new.hets_combinations
			potential_het_com_num = possible_het_com_rm.length ;
			
			HashSet<String> not_valid_combinations = new HashSet<String>();
			//this indicate that at least one snp belong to the same block must be in this hets_combinations
			//if one case does not appear so we can delete this combination here i.e. still two dimensions but the later is not equal to 2;
			
			
			//remove those combinations including a haplotyp inconsistent with the block information
			Set<String[]> keys = par_new.block_keys2alleles[ind].keySet();
			Iterator it1 = keys.iterator();
			
			while(it1.hasNext()){
				//the haplotype on each block of a specific individual
				String[] string_keys = (String[])it1.next();
				String[] alleles = par_new.block_keys2alleles[ind].get(string_keys);
				int block_len = string_keys.length;
			
				//get and populate the 0/1 counterpart in String[] for one block in this individual
				String[] the_other = new String[block_len];
				
				for (int k = 0 ; k < block_len; k ++)
				{
					if(par_new.other_allele.containsKey(string_keys[k] +" "+ alleles[k])){
						the_other[k] = par_new.other_allele.get(string_keys[k] +" "+ alleles[k]);
					} else {
						System.out.println("Wrong @ Delete inconsistent");
					}
				}//for k
				
				//find out where it is in par_new.hets[ind] 
				int[] locations = new int[block_len];
				
				for (int k = 0; k < block_len; k ++){
					// The site's slot in hets[ind], so it can index a combination row, whose columns
					// follow hets[ind]; a site where the individual is homozygous has none and
					// stays -1.
					int position = Integer.parseInt(string_keys[k]) - par_new.start;
					locations[k] = -1;
					for (int m = 0; m < par_new.hets[ind].length; m ++){
						if(position == par_new.hets[ind][m]){
							locations[k] = m;
						}
					}
				}//for k
				
				//eliminate
				for(int j = 0; j < potential_het_com_num; j ++){
					//original ---- j and other ---- k
					boolean original, other;
					// A combination fits a block only if, over all the block's sites, it carries
					// every block allele or none of them. Any mix clears both flags, and the
					// combination index is then added to not_valid_combinations.
					original = true; other = true;
					
					for(int k = 0; k < block_len; k ++){
						//if possible_het; a homozygous site fixes no phase
						if(locations[k] < 0){ continue; }
						if(alleles[k].equals(possible_het_com_rm[j][locations[k]]))
						{ other = false; }
						else{ original = false; }
					}

					if(other == false && original == false) {not_valid_combinations.add(Integer.toString(j));}

				}//for j

			}//while
			// Here every combination from remove_pair is kept. not_valid_combinations is used only
			// in the printed counts.
			int valid_number = potential_het_com_num;
			
			if (valid_number < 1){
				System.out.println("PROGRAM WORONG!--at individual " + ind +" updating:"+ valid_number);
				System.out.println(potential_het_com_num + " " + not_valid_combinations.size());
			}
			else if (valid_number == 1){
				System.out.println("In "+ ind +" there are " + valid_number);
				System.out.println(potential_het_com_num + " " + not_valid_combinations.size());
				// haplotype information known
				par_new.known_hap[2 * ind] = true;
				par_new.known_hap[2 * ind + 1] = true;
				
			}else{
				System.out.println("NOT TRIVIAL! In "+ ind +" there are " + valid_number);
				System.out.println(potential_het_com_num + " " + not_valid_combinations.size());
				par_new.hets_combinations[ind] = new String[valid_number][het_num];
				par_new.hets_combi_probs[ind] = new double[valid_number];

				par_new.ind_mode[ind] = new int[valid_number];
				int valid_hets_com_index = 0 ;
				
				for(int j = 0; j < potential_het_com_num; j ++){
					for (int k = 0 ; k < het_num; k ++){
						par_new.hets_combinations[ind][valid_hets_com_index][k] = possible_het_com_rm[j][k];
					}
					valid_hets_com_index ++;
				}//for
		
			}//else valid_number!=1
		}//for ind
				
		//number of initial values of the Markov Chain, throw them besides of the later most likely being gardually improved 
		for(int iteration = 0; iteration<burn_in_times ;iteration ++){
			
			// Each sweep visits every individual once, in an order given by Test.sort over fresh
			// random numbers.
			double[] rans = new double[par_new.ind_num];
			for (int i = 0; i < par_new.ind_num; i ++){
				rans[i] = Test.randomNumber();
			}
			
			//popilate the order of ind_ligs
			int[] indexes = Test.sort(rans);

			for (int i = 0; i < par_new.ind_num; i ++){
				int ind = indexes[i] ;
				//update haplotype of each individual, in case not known_hap
				par_new.update_an_ind_once_burn_in(ind);
			}//for
		}//for itertion
		
		for(int iteration = 0; iteration < further_times; iteration ++){
			
			double[] rans = new double[par_new.ind_num];
			for (int i = 0; i < par_new.ind_num; i ++){
				rans[i] = Test.randomNumber();
			}
			
			int[] indexes = Test.sort(rans);
			for (int i = 0; i < par_new.ind_num ; i ++){
				int ind = indexes[i] ;
				par_new.update_an_ind_once_further(ind);
			}//for
			
			//record haplotype frequencies every thinning_interval iterations
			if(iteration % thinning_interval == 0){
				// Recording happens at iterations 0, t, 2t and so on, so thinning_interval must be
				// nonzero. For example, further_times 10 with interval 3 records at 0, 3, 6 and 9,
				// each adding 2*ind_num counts.
				for(int i = 0; i < par_new.haplotypes.length; i ++){
					String this_hap = "";

					for(int j = 0; j < par_new.partition_length; j ++){
						this_hap = this_hap + par_new.haplotypes[i][j] ;
					}
					if (par_new.population_freq.containsKey(this_hap)){
						String x = par_new.population_freq.get(this_hap);
						String y = Integer.toString(Integer.parseInt(x) + 1);
						par_new.population_freq.put(this_hap, y);
					}
					else{
						par_new.population_freq.put(this_hap, "1");
					}
				}//for
			}//if
		}//for itertion
		//update everything according to your judgement, dominating//mode--should be in [0,1, valid_number]


	for (int ind = 0 ; ind < par_new.ind_num ; ind ++){
			if(par_new.known_hap[2 * ind] == false){
				// This picks the combination with the highest ind_mode count; ties keep the
				// earliest index.
				int max = 0;
				for (int i = 1; i < par_new.ind_mode[ind].length; i ++){
					if(par_new.ind_mode[ind][max] < par_new.ind_mode[ind][i]){
						max = i;
					}//if
				}//for i
				
				for (int k = 0 ; k < par_new.hets[ind].length; k ++){
					String x = par_new.hets_combinations[ind][max][k];
					// hets holds relative positions, so adding par_new.start gives the global SNP
					// index in this.haplotypes. The second haplotype gets the other allele at that
					// site.
					this.haplotypes[2 * ind][par_new.hets[ind][k] + par_new.start] = x;
					if(par_new.other_allele.containsKey(Integer.toString(par_new.hets[ind][k] + par_new.start) + " " +x)){
						String y = par_new.other_allele.get(Integer.toString(par_new.hets[ind][k] + par_new.start) + " " +x);
						this.haplotypes[2 * ind + 1][par_new.hets[ind][k] + par_new.start] = y;
					} else {
						System.out.println("Wrong at the stage of finding max");
					}//else
				
				}//for k
			}//if
		}//for ined
		
		return par_new;
	}//ligate_without_block

	
	public Partition ligate(Partition par1, Partition par2, int B, int burn_in_times, int further_times, int thinning_interval){
		
		//initialization of the new partition
		Partition par_new = new Partition();
		
		// set new partition basic information
		par_new.ind_num = this.ind_num; 
		par_new.theta = this.theta;
		// Merging needs par2 to begin right after par1. Otherwise only a message is printed and
		// start and end are left unset here.
		if (par1.end + 1 != par2.start){
			System.out.println("Not adjuncent partitions!");
		}
		else{
			par_new.start = par1.start;
			par_new.end = par2.end;
		}
		par_new.partition_length = par1.partition_length + par2.partition_length;
		//set par_new.block_keys2alleles
		par_new.block_keys2alleles = new HashMap[par_new.ind_num];
		for (int i = 0; i < par_new.ind_num;i ++){
			par_new.block_keys2alleles[i] = new HashMap<String[], String[]>();
		}
		
		//par_new.block_information: every individual's blocks with at least two sites inside the new partition
		for(int ind = 0; ind < par_new.ind_num; ind ++){

			Set<String[]> total_blocks_key_set = this.block_keys2alleles[ind].keySet();
			Iterator it = total_blocks_key_set.iterator();			
			
			while(it.hasNext()){
				String[] string_keys = (String[]) it.next();
				int len = string_keys.length;
				//snp_hit in the new ligated partition
				int hits_number = 0; 
				int st = -1;
				int ed = -1;
				
				for (int i = 0; i < len ; i++){
					int key = Integer.parseInt(string_keys[i]);
					if (key <= par_new.end && key >= par_new.start ){
						if (hits_number == 0){
							st = i;
						}//if
						hits_number += 1;
					}//if
				}//for i
				
				if (hits_number <= 1){continue;}
				else{ed = st + hits_number - 1;}
				// The identity match succeeds here because string_keys was taken from this map's
				// key set.
				if(this.block_keys2alleles[ind].containsKey(string_keys)){
					String[] allele_whole = this.block_keys2alleles[ind].get(string_keys);
					String[] value = new String[hits_number];
					String[] alleles = new String[hits_number];
					// The slice starts at the first in-range key and takes hits_number consecutive
					// entries of the key and allele arrays.
					for (int i = st; i <= ed; i ++){
						value[i - st] = string_keys[i];
						alleles[i - st] = allele_whole[i];
					}
					
					par_new.block_keys2alleles[ind].put(value, alleles);
				}//if
				else {
					System.out.println("Wrong @ par_new.block_keys2alleles");
					continue;
				}//else
				
				
			}//while
		}//for ind
		
		//initialization of the par_new.haplotypes and the first block directly concatenation of previous twice
		par_new.haplotypes = new String[par_new.ind_num * 2][par_new.partition_length];
		for (int ind = 0; ind < par_new.ind_num; ind ++){
			for (int i = 0; i < par1.partition_length; i ++){
				par_new.haplotypes[2 * ind][i] = par1.haplotypes[2 * ind][i];
				par_new.haplotypes[2 * ind + 1][i] = par1.haplotypes[2 * ind + 1][i];
			}
			for (int i = 0; i < par2.partition_length; i ++){
				par_new.haplotypes[2 * ind]    [i + par1.partition_length] = par2.haplotypes[2 * ind][i];
				par_new.haplotypes[2 * ind + 1][i + par1.partition_length] = par2.haplotypes[2 * ind + 1][i];
			}
		}
		
		
		//right values: <index + original allele, other allele>; only sites inside the new partition are copied
		Set<String> other_allele_key_set = this.other_allele.keySet();
		Iterator it = other_allele_key_set.iterator();
		
		while(it.hasNext()){
			String string_key = (String)it.next();
			int key = Integer.parseInt(string_key.split(" ")[0]);
			
			if (key <= par_new.end && key >= par_new.start ){
				if (this.other_allele.containsKey(string_key)){
					par_new.other_allele.put(string_key, this.other_allele.get(string_key));
				}
				else{
					System.out.println("Wrong @ par_new.other_allele");
				}
				
			}
		}//while
		
		//par_new.hets: the primary heterozygous genotypes;
		par_new.hets = new int[par_new.ind_num][]; 
		// These are het positions relative to par_new.start, in increasing order; an empty list
		// means the individual is homozygous across the new partition.
		for (int ind = 0 ; ind < par_new.ind_num; ind ++){
			int[] temp = new int[par_new.partition_length];
			int temp_index = 0;
			
			for (int j = 0; j < par_new.partition_length; j ++){
				if (!par_new.haplotypes[ind*2][j].equals(par_new.haplotypes[ind*2 + 1][j])){
					temp[temp_index] = j;
					temp_index += 1;
				}//if
			}//for
			par_new.hets[ind] = new int[temp_index];
			for (int k = 0; k < temp_index; k ++){
				par_new.hets[ind][k] = temp[k];
			}//for
		}//for
		
		par_new.known_hap = new boolean[2 * par_new.ind_num];
		
		for (int i = 0; i < 2 * par_new.ind_num; i ++){
			par_new.known_hap[i] = false;
		}//for
		
		
		par_new.hets_combinations = new String[par_new.ind_num][][];
		par_new.hets_combi_probs = new double[par_new.ind_num][];
		par_new.ind_mode = new int[par_new.ind_num][];
		
		for (int i = 0; i < par_new.haplotypes.length; i ++){
			String current = "";
			for (int j = 0; j < par_new.haplotypes[i].length; j ++){
				current = current + par_new.haplotypes[i][j];
			}
			if (par_new.hap_counts.containsKey(current)){
				int count = Integer.parseInt(par_new.hap_counts.get(current))+1;
				par_new.hap_counts.put(current, Integer.toString(count));
			} else {
				par_new.hap_counts.put(current, "1");
			}
			
		}
		
		for (int ind = 0; ind < par_new.ind_num; ind ++){


			if (ind == 11){
				System.out.println("let us debug");
			}
			int het_num = par_new.hets[ind].length;
			if (par_new.hets[ind].length == 0 ){
				par_new.known_hap[2*ind] = true;
				par_new.known_hap[2*ind + 1] = true;
				System.out.println("All hom!--at individual " + ind +" updating");
				continue;
			}
			
			String[][] possible_hets_com_par1 = par1.candidate_for_ligation(ind, B) ;
			String[][] possible_hets_com_par2 = par2.candidate_for_ligation(ind, B) ;
			//C(B, ind)^2 produced combination
			int potential_het_com_num = possible_hets_com_par1.length * possible_hets_com_par2.length;
			String[][] possible_het_com = new String[potential_het_com_num][het_num];
			
			for (int i1 = 0; i1 < possible_hets_com_par1.length; i1 ++){
				for (int i2 = 0; i2 < possible_hets_com_par2.length; i2 ++){
					// Same row-major layout: row i1*len2+i2 holds par1's het alleles followed by
					// par2's.
					int number = i1*possible_hets_com_par2.length + i2 ;
					// one hetcom generated by i1 and i2 
					for (int k = 0; k < par1.hets[ind].length; k ++){
						possible_het_com[number][k] = possible_hets_com_par1[i1][k];
					}//for
					
					for (int k = 0; k < par2.hets[ind].length; k ++){
						possible_het_com[number][k + par1.hets[ind].length] = possible_hets_com_par2[i2][k];
					}//for
				}//for
			}//for
			
			String[][] possible_het_com_rm = Partition.remove_pair(possible_het_com);
			potential_het_com_num = possible_het_com_rm.length ;
			
			HashSet<String> not_valid_combinations = new HashSet<String>();
			//this indicate that at least one snp belong to the same block must be in this hets_combinations
			//if one case does not appear so we can delete this combination here i.e. still two dimensions but the later is not equal to 2;
			
			
			//remove inconsistent
			Set<String[]> keys = par_new.block_keys2alleles[ind].keySet();
			Iterator it1 = keys.iterator();
			
			while(it1.hasNext()){
				//the haplotype on each block of a specific individual
				String[] string_keys = (String[])it1.next();
				String[] alleles = par_new.block_keys2alleles[ind].get(string_keys);
				int len = string_keys.length;
				
				String[] the_other = new String[len];
				
				for (int k = 0 ; k < len; k ++)
				{
					if(par_new.other_allele.containsKey(string_keys[k] +" "+ alleles[k]))
					{
						the_other[k] = par_new.other_allele.get(string_keys[k] +" "+ alleles[k]);
					}
					else {
						System.out.println("Wrong @ par_new.other_allele.get");
					}
				}//for k
				
				//position of each block site within par_new.hets[ind]
				int[] locations = new int[len];
				
				for (int k = 0; k < len; k ++){
					// The slot in hets[ind] of the relative position, because combination columns
					// follow the order of hets[ind]; -1 where the individual is homozygous.
					int position = Integer.parseInt(string_keys[k]) - par_new.start;
					locations[k] = -1;
					for (int m = 0; m < par_new.hets[ind].length; m ++){
						if(position == par_new.hets[ind][m]){
							locations[k] = m;
						}
					}
				}//for k
				
				//eliminate
				for(int j = 0; j < potential_het_com_num; j ++){
					//original ---- j and other ---- k
					boolean original, other;
					// A combination fits a block only if it carries every block allele or none of
					// them. A mix clears both flags and marks index j invalid.
					original = true; other = true;
					
					for(int k = 0; k < len; k ++){
						//if possible_het; a homozygous site fixes no phase
						if(locations[k] < 0){ continue; }
						if(alleles[k].equals(possible_het_com_rm[j][locations[k]]))
						{ other = false; }
						else{ original = false; }
					}
					
					if(other == false && original == false) 
					{ not_valid_combinations.add(Integer.toString(j)); }
					
				}//for j
				
			}//while
			// Combinations flagged by any block are dropped. For example, 12 rows after
			// remove_pair with 5 flagged leave 7 rows in hets_combinations.
			int valid_number = potential_het_com_num - not_valid_combinations.size(); 
			
			if (valid_number < 1){
				System.out.println("PROGRAM WORONG!--\n@@@@@@@@@@@ individual " + ind +" updating:"+ valid_number);
				System.out.println(potential_het_com_num + " " + not_valid_combinations.size());
				// With no consistent combination the individual is marked known, so the final
				// write-back skips it and its phase in this.haplotypes stays as it was.
				par_new.known_hap[2*ind] = true;
				par_new.known_hap[2*ind + 1] = true;
			}
			else if (valid_number != 1){
				System.out.println("NOT TRIVIAL! In "+ ind +" there are " + valid_number);
				System.out.println(potential_het_com_num + " " + not_valid_combinations.size());
				par_new.hets_combinations[ind] = new String[valid_number][het_num];
				par_new.hets_combi_probs[ind] = new double[valid_number];
				par_new.ind_mode[ind] = new int[valid_number];
				int valid_hets_com_index = 0 ;
				
				for(int j = 0; j < potential_het_com_num; j ++){
					if(!not_valid_combinations.contains(Integer.toString(j))){
						for (int k = 0 ; k < het_num; k ++){
							par_new.hets_combinations[ind][valid_hets_com_index][k] = possible_het_com_rm[j][k];
						}
						valid_hets_com_index ++;
					}
				}//for
				
				
			}else{
				System.out.println("In "+ ind +" there are " + valid_number);
				System.out.println(potential_het_com_num + " " + not_valid_combinations.size());
				// the only consistent combination is taken and the haplotypes are known
				par_new.known_hap[2*ind] = true;
				par_new.known_hap[2*ind + 1] = true;
				for(int j = 0; j < potential_het_com_num; j ++){
					if(!not_valid_combinations.contains(Integer.toString(j))){
						par_new.set_combination(ind, possible_het_com_rm[j]);
					}
				}
			}
		}//for ind
				
			
		for(int iteration = 0; iteration<burn_in_times ;iteration ++){
			
			double[] rans = new double[par_new.ind_num];
			for (int i = 0; i < par_new.ind_num; i ++){
				rans[i] = Test.randomNumber();
			}
			
			int[] indexes = Test.sort(rans);
			for (int i = 0; i < par_new.ind_num; i ++){
				int ind = indexes[i] ;
				par_new.update_an_ind_once_burn_in(ind);
			}//for
		}//for itertion
		
		for(int iteration = 0; iteration < further_times; iteration ++){
			
			double[] rans = new double[par_new.ind_num];
			for (int i = 0; i < par_new.ind_num; i ++){
				rans[i] = Test.randomNumber();
			}
			
			int[] indexes = Test.sort(rans);
			for (int i = 0; i < par_new.ind_num ; i ++){
				int ind = indexes[i] ;
				par_new.update_an_ind_once_further(ind);
			}//for
			
			//record haplotype frequencies every thinning_interval iterations
			if(iteration % thinning_interval == 0){
				// Each recorded iteration adds one count per haplotype row, keyed by its
				// concatenated alleles.
				for(int i = 0; i < par_new.haplotypes.length; i ++){
					String this_hap = "";

					for(int j = 0; j < par_new.partition_length; j ++){
						this_hap = this_hap + par_new.haplotypes[i][j] ;
					}
					if (par_new.population_freq.containsKey(this_hap)){
						String x = par_new.population_freq.get(this_hap);
						String y = Integer.toString(Integer.parseInt(x) + 1);
						par_new.population_freq.put(this_hap, y);
					}
					else{
						par_new.population_freq.put(this_hap, "1");
					}
				}//for
			}//if
		}//for itertion
		//update everything according to your judgement, dominating//mode--should be in [0,1, valid_number]
	for (int ind = 0 ; ind < par_new.ind_num ; ind ++){
			if(par_new.known_hap[2 * ind] == false){
				// Ties keep the earliest index. ind_mode[ind] is set only for individuals with
				// more than one valid combination, which are exactly those not marked known.
				int max = 0;
				for (int i = 1; i < par_new.ind_mode[ind].length; i ++){
					if(par_new.ind_mode[ind][max] < par_new.ind_mode[ind][i]){
						max = i;
					}
				}
				
				for (int k = 0 ; k < par_new.hets[ind].length; k ++){
					String x = par_new.hets_combinations[ind][max][k];
					// Written back at global position hets + start; the partner haplotype takes
					// the other allele.
					this.haplotypes[2 * ind][par_new.hets[ind][k] + par_new.start] = x;
					if(par_new.other_allele.containsKey(Integer.toString(par_new.hets[ind][k] + par_new.start) + " " +x)){
						String y = par_new.other_allele.get(Integer.toString(par_new.hets[ind][k] + par_new.start) + " " +x);
						this.haplotypes[2 * ind + 1][par_new.hets[ind][k] + par_new.start] = y;
					}
					else{
						System.out.println("Wrong @final best mode");
					}
				
				}//for k
			}//if
		}//for ined
		return par_new;
	}//public ligate

	public void main_sampling(){
		//should be merged to one haplotype, by majority rule
		//ligate keeps each individual's most often chosen combination; partitions[0] takes each partition in turn, as in Entrance
		int B = 40;
		for(int i = 1; i < this.partitions.length; i ++){
			this.partitions[0] = this.ligate(this.partitions[0], this.partitions[i], B, this.iteration_times, this.iteration_times, 1);
		}
		this.haplotypes = this.partitions[0].haplotypes;
	}
	
	
	public void burnin_sampling(int partition_no){
		//one burn-in sweep and one recorded sweep
		this.partitions[partition_no].sampling(1, 1, 1);
	}
	
	public void output(String outfile){
		try{
			BufferedWriter bw = new BufferedWriter(new FileWriter(outfile));
			for (int ind = 0; ind < this.ind_num; ind ++){
				bw.write("#indi" + ind + "\n");
				for (int i = 2 * ind; i < 2 * ind + 2; i ++){
					for (int j = 0; j < this.snp_num; j ++){
						bw.write(this.haplotypes[i][j] + " ");
					}
					bw.write("\n");
				}
			}
			bw.flush();
			bw.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
