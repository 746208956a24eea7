/*
 * Phases ind_num individuals over one inclusive window of positions by repeated random resampling
 * of which allele at each heterozygous site goes on which haplotype. The constructor takes the
 * window out of whole-sequence haplotypes, per-individual blocks and the complementary-allele map.
 * It also finds each individual's het sites and counts every window haplotype in hap_counts.
 * sampling must run next: it lists each individual's phase combinations and drops those a block
 * contradicts, then settles individuals left with at most one. The rest are resampled by the two
 * update methods, which weigh each choice with calculate_prob against the counts of all other
 * haplotypes, and each finally takes its most often drawn combination. population_freq then holds
 * thinned haplotype tallies that candidate_for_ligation ranks, and compare reports mismatches
 * against a Fasta of true sequences.
 */
package bridge;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Partition {
	/**
	 * Absolute positions bounding the window, both inclusive; window column j is position start+j.
	 */
	public int start,end;
	/**
	 * Number of window columns, end-start+1.
	 */
	public int partition_length;
	/**
	 * Number of individuals; haplotypes has twice as many rows.
	 */
	public int ind_num;
	/**
	 * Used only by calculate_prob, where it sets the per-difference weight
	 * theta/(theta+2*ind_num-2).
	 */
	public double theta;
	/**
	 * Per individual, blocks mapping an array of position strings to the alleles seen at those
	 * positions. String[] keys hash by identity, so an entry can only be fetched with the very
	 * array taken from its key set.
	 */
	public HashMap<String[],String[]>[] block_keys2alleles;
	/**
	 * Keyed by "position allele" with an absolute position; the value is the allele the other
	 * haplotype carries there when this one carries the key's allele.
	 */
	public HashMap<String, String> other_allele = new HashMap<String, String>();
	/**
	 * Rows 2*i and 2*i+1 are individual i's two haplotypes; columns are window-relative.
	 */
	public String[][] haplotypes;
	
	//+++++++++++++++++++++++++++++++++++
	public int[][] hets;
	/**
	 * Per unresolved individual, each row is one candidate phase: the allele row 2*i takes at each
	 * of its het sites, in hets order.
	 */
	public String[][][] hets_combinations;
	/**
	 * Normalised sampling weights, parallel to hets_combinations; overwritten on every update.
	 */
	public double[][] hets_combi_probs;
	/**
	 * Count of each concatenated window haplotype over all rows, held as a decimal string. Updates
	 * remove an individual's pair and add it back, so the total is 2*ind_num between updates.
	 */
	public HashMap<String, String> hap_counts = new HashMap<String, String>();
	/**
	 * True for both rows of an individual whose phase is settled before resampling; the updates
	 * and the final choice skip such individuals.
	 */
	public boolean[] known_hap;
	/**
	 * Per unresolved individual, how often each candidate combination was drawn after burn-in.
	 */
	public int[][] ind_mode;
	
	/**
	 * Tallies of window haplotypes over the thinned post-burn-in snapshots, counts held as decimal
	 * strings.
	 */
	public HashMap<String, String> population_freq = new HashMap<String, String>();
	
	/**
	 * Leaves every array null and the maps empty; the other methods need the data the full
	 * constructor sets up.
	 */
	public Partition() {
		
	}

	//=========================================================================
	// constructor
	public Partition(int start, int end, int ind_num, double theta,
			HashMap<String[],String[]>[] total_block_key2alleles,
			String[][] total_haplotypes,
			HashMap<String, String> total_other_allele) {
		System.out.println("constructing par:"+start+" "+end);
		this.start = start;
		this.end = end;
		// Inclusive width: start 10 and end 14 give 5 columns.
		this.partition_length = end-start+1;
		this.ind_num = ind_num;
		this.theta = theta;
		this.block_keys2alleles = new HashMap[this.ind_num];
		for(int i=0; i<this.ind_num; i++) {
			this.block_keys2alleles[i] = new HashMap<String[],String[]>();
		}
		this.haplotypes = new String[2*this.ind_num][this.partition_length];
		//**************************************
		// cut all the blocks within the interval
		// up limit is [position]
		// low limit is [position]
		for(int ind_index=0; ind_index<this.ind_num; ind_index++) {
			// Each block is cut down to its positions inside the window; keys are parsed as
			// integers, so a non-numeric key throws NumberFormatException.
			Set<String[]> total_blocks_key_set = total_block_key2alleles[ind_index].keySet();
			Iterator it = total_blocks_key_set.iterator();
			while(it.hasNext()) {
				String[] string_keys = (String[]) it.next();
				//===== get the index interval
				int len = string_keys.length;
				int hits_number = 0;
				int st = -1, ed = -1;
				for(int i=0; i<len; i++) {
					int key = Integer.parseInt(string_keys[i]);
					if(key<=this.end && key>=this.start) {
						// st records the index of the first key that falls inside the window.
						if(hits_number == 0) {
							st = i;
						}
						hits_number += 1;
					}
				}
				// A block with zero or one position in the window links no two sites, so it is
				// left out.
				if(hits_number <= 1) {
					continue;
				}else {
					// The slice is taken as hits_number consecutive entries from st. With keys
					// 5,8,12,20 and a window 7..15, st is 1, hits_number is 2 and ed is 2, so keys
					// 8 and 12 and their alleles are kept.
					ed = st + hits_number -1;
					// string_keys is the instance the key set produced, so this identity-based
					// lookup finds it.
					if(total_block_key2alleles[ind_index].containsKey(string_keys)) {
						// continuous allele
						String[] allele_whole = total_block_key2alleles[ind_index].get(string_keys);
						// part allele
						String[] value = new String[hits_number];
						String[] alleles = new String[hits_number];
						for(int i=st; i<=ed; i++) {
							value[i-st] = string_keys[i];
							alleles[i-st] = allele_whole[i];
						}
						// A fresh array is the key, so two cut blocks with equal positions are
						// still stored separately.
						this.block_keys2alleles[ind_index].put(value, alleles);
						
					}else {
						System.out.print("Wrong @ Partition total_block_key2alleles[ind_index].get(string_keys)");
						}
				}
			}
		}
		//**************************************
		// keep the other alleles within the interval
		Set<String> other_allele_key_set = total_other_allele.keySet();
		Iterator it = other_allele_key_set.iterator();
		while(it.hasNext()) {
			String string_key = (String) it.next();
			// Only the position before the space decides whether the entry lies in the window.
			int key =Integer.parseInt(string_key.split(" ")[0]);
			if(key<=this.end && key>=this.start) {
				if(total_other_allele.containsKey(string_key)) {
					this.other_allele.put(string_key, total_other_allele.get(string_key));
				}else {System.out.println("Wrong @ Partition total_other_allele.get(string_key)");};
			}			
		}
		// total_haplotypes is indexed by absolute position, so window column j copies its column
		// start+j.
		for(int i=0; i<2*this.ind_num; i++) {
			for(int j=this.start; j<=this.end; j++) {
				this.haplotypes[i][j-this.start] = total_haplotypes[i][j];
			}
		}
		//++++++++++ HETS
		this.hets = new int[this.ind_num][];
		// hets[i] lists, ascending, the window columns where individual i's two rows differ; rows
		// ACGT and ATGA give [1,3].
		for(int i=0; i<this.ind_num; i++) {
			int[] temp = new int[this.partition_length];
			int temp_index = 0;
			for(int j=0; j< this.partition_length; j++) {
				if( !this.haplotypes[i*2][j].equals(haplotypes[i*2+1][j]) ) {
					temp[temp_index] = j;
					temp_index++;
				}
			}
			// Trimmed to the number of het sites found; an individual with none gets an empty
			// array.
			this.hets[i] = new int[temp_index];
			for(int k=0; k<temp_index; k++) {
				this.hets[i][k] = temp[k];
			}
		}
		//+++++++++++ HOMOS
		this.known_hap = new boolean[2*this.ind_num];
		for(int i=0; i<2*this.ind_num; i++) {
			this.known_hap[i] = false;
		}
		
		//+++++++++++++++++++++++++++++++
		this.hets_combinations = new String[this.ind_num][][]; // these vary across individuals
		this.hets_combi_probs = new double[this.ind_num][]; // these vary across individuals	
		this.ind_mode = new int[this.ind_num][]; // these vary across individuals
		
		//++++++++++++++ HAP FREQ
		for(int i=0; i<this.haplotypes.length; i++) {
			String current = "";
			for(int j=0; j<this.haplotypes[i].length; j++) {
				current = current+this.haplotypes[i][j];
			}
			if(this.hap_counts.containsKey(current)) {
				int count = Integer.parseInt(this.hap_counts.get(current))+1;
				this.hap_counts.put(current, Integer.toString(count));
			}else {
				this.hap_counts.put(current, "1");
			}
		}
	}

	/**
	 * Runs one burn-in resampling step for individual ind. Its two haplotypes leave hap_counts,
	 * and each candidate combination is weighted by calculate_prob of the haplotype it builds
	 * times that of its complement. The weights are normalised and one combination is drawn with
	 * Test.randomNumber, written into both rows and counted back. Needs sampling to have filled
	 * hets_combinations and hets_combi_probs for ind; known individuals are left untouched.
	 */
	public void update_an_ind_once_burn_in(int ind) {
		if(!this.known_hap[2*ind]) {
			// individual
			// [a] get individual hap out
		
			String hap1 = "";
			String hap2 = "";
			for(int j=0; j<this.partition_length; j++) {
				hap1 += this.haplotypes[2*ind][j];
				hap2 += this.haplotypes[2*ind+1][j];
			}
			// [b] delete the hap's count
			if(this.hap_counts.containsKey(hap1)) {
				String x = this.hap_counts.get(hap1);
				if(x.equals("1")) {
					this.hap_counts.remove(hap1);
				}else {
					this.hap_counts.put(hap1, Integer.toString(Integer.parseInt(x)-1));
				}
			}else {
				System.out.println("Error: no hap found to delete at ind "+ind);
			}
			if(this.hap_counts.containsKey(hap2)) {
				String x = this.hap_counts.get(hap2);
				if(x.equals("1")) {
					this.hap_counts.remove(hap2);
				}else {
					this.hap_counts.put(hap2, Integer.toString(Integer.parseInt(x)-1));
				}
			}else {
				System.out.println("Error: no hap found to delete at ind "+ind);
			}
			
			// [c] generate prob field
			
			for(int i=0; i<this.hets_combinations[ind].length; i++) {
	
				String this_hap = "";
				String other_hap = "";
				int hets_index = 0;
				for(int j=0; j<this.partition_length; j++) {
					// Once every het site is passed, the rest of each row is copied unchanged.
					if(hets_index==this.hets[ind].length) {
						this_hap += this.haplotypes[2*ind][j];
						other_hap += this.haplotypes[2*ind+1][j];
					}else {						
						if(j== this.hets[ind][hets_index]) {
							String allele = this.hets_combinations[ind][i][hets_index];
							this_hap += allele;
							// add the respective allele into other_hap
							if(this.other_allele.containsKey(((j+this.start)+" "+allele))) {
								other_hap += this.other_allele.get((j+this.start)+" "+allele);
							}else {
								System.out.println("Wrong @ Partition this.other_allele.get((j+this.start)+allele)");
							}
							
							hets_index += 1;
						}else {
							this_hap += this.haplotypes[2*ind][j];
							other_hap += this.haplotypes[2*ind+1][j];
						}
					}
				}
				
				// Unnormalised weight; calculate_prob values 0.5 and 0.2 give 0.1.
				this.hets_combi_probs[ind][i] = calculate_prob(this_hap)*calculate_prob(other_hap);
				
				
			}
			//[d] normalization
			double total = 0.0;
			for(int i=0; i<this.hets_combinations[ind].length; i++) {
				total += this.hets_combi_probs[ind][i];
			}
			for(int i=0; i<this.hets_combinations[ind].length; i++) {
				this.hets_combi_probs[ind][i] = this.hets_combi_probs[ind][i] / total;
			}

			//[e] random number
			double ran = Test.randomNumber();
			// Inverse-cumulative draw: with probabilities 0.25 and 0.75, a draw of 0.6 passes the
			// first boundary and lands on i=1 once boundary reaches 1.0.
			double boundary = 0.0;
			for(int i=0; i<this.hets_combi_probs[ind].length; i++) {
				boundary += this.hets_combi_probs[ind][i];
				if(ran < boundary) {
					// choose i 
					for(int k=0; k<this.hets[ind].length; k++) {
						String x = this.hets_combinations[ind][i][k];
						this.haplotypes[2*ind][this.hets[ind][k]] = x;
						if(this.other_allele.containsKey(Integer.toString(this.hets[ind][k]+this.start)+" "+x)) {
							String y = this.other_allele.get(Integer.toString(this.hets[ind][k]+this.start)+" "+x);
							this.haplotypes[2*ind+1][this.hets[ind][k]] = y;
						}else {
							System.out.println("Wrong @ Partition this.other_allele.get(Integer.toString(this.hets[ind][k]+this.start)+x)");
						}
					}
					// [f] add back the hap count
					String new_hap1 = "";
					String new_hap2 = "";
					for(int j=0; j<this.partition_length; j++) {
						new_hap1 += this.haplotypes[2*ind][j];
						new_hap2 += this.haplotypes[2*ind+1][j];
					}
					if(this.hap_counts.containsKey(new_hap1)) {
						String x = this.hap_counts.get(new_hap1);
						this.hap_counts.put(new_hap1, Integer.toString(Integer.parseInt(x)+1));
					}else {
						this.hap_counts.put(new_hap1, "1");
					}
					if(this.hap_counts.containsKey(new_hap2)) {
						String x = this.hap_counts.get(new_hap2);
						this.hap_counts.put(new_hap2, Integer.toString(Integer.parseInt(x)+1));
					}else {
						this.hap_counts.put(new_hap2, "1");
					}
					return;
				}
			}
		}
	}
	//---------------------------------------------------------------------------------
	public void update_an_ind_once_further(int ind) {
		// Same resampling step as update_an_ind_once_burn_in, but the drawn index is also tallied
		// in ind_mode so sampling can take the most frequent combination at the end; ind_mode[ind]
		// must already be allocated.
		if(!this.known_hap[2*ind]) {
			// individual
			// [a] get individual hap out
		
			String hap1 = "";
			String hap2 = "";
			for(int j=0; j<this.partition_length; j++) {
				hap1 += this.haplotypes[2*ind][j];
				hap2 += this.haplotypes[2*ind+1][j];
			}
			// [b] delete the hap's count
			if(this.hap_counts.containsKey(hap1)) {
				String x = this.hap_counts.get(hap1);
				if(x.equals("1")) {
					this.hap_counts.remove(hap1);
				}else {
					this.hap_counts.put(hap1, Integer.toString(Integer.parseInt(x)-1));
				}
			}else {
				System.out.println("Error: no hap found to delete at ind "+ind);
			}
			if(this.hap_counts.containsKey(hap2)) {
				String x = this.hap_counts.get(hap2);
				if(x.equals("1")) {
					this.hap_counts.remove(hap2);
				}else {
					this.hap_counts.put(hap2, Integer.toString(Integer.parseInt(x)-1));
				}
			}else {
				System.out.println("Error: no hap found to delete at ind "+ind);
			}
			
			// [c] generate prob field
			
			for(int i=0; i<this.hets_combinations[ind].length; i++) {
	
				String this_hap = "";
				String other_hap = "";
				int hets_index = 0;
				for(int j=0; j<this.partition_length; j++) {
					if(hets_index==this.hets[ind].length) {
						this_hap += this.haplotypes[2*ind][j];
						other_hap += this.haplotypes[2*ind+1][j];
					}else {						
						if(j== this.hets[ind][hets_index]) {
							String allele = this.hets_combinations[ind][i][hets_index];
							this_hap += allele;
							// add the respective allele into other_hap
							if(this.other_allele.containsKey(((j+this.start)+" "+allele))) {
								other_hap += this.other_allele.get((j+this.start)+" "+allele);
							}else {
								System.out.println("Wrong @ Partition this.other_allele.get((j+this.start)+allele)");
							}
							
							hets_index += 1;
						}else {
							this_hap += this.haplotypes[2*ind][j];
							other_hap += this.haplotypes[2*ind+1][j];
						}
					}
				}
				
				this.hets_combi_probs[ind][i] = calculate_prob(this_hap)*calculate_prob(other_hap);
				
				
			}
			//[d] normalization
			double total = 0.0;
			for(int i=0; i<this.hets_combinations[ind].length; i++) {
				total += this.hets_combi_probs[ind][i];
			}
			for(int i=0; i<this.hets_combinations[ind].length; i++) {
				this.hets_combi_probs[ind][i] = this.hets_combi_probs[ind][i] / total;
			}

			//[e] random number
			double ran = Test.randomNumber();
			double boundary = 0.0;
			for(int i=0; i<this.hets_combi_probs[ind].length; i++) {
				boundary += this.hets_combi_probs[ind][i];
				if(ran < boundary) {
					// choose i 
					for(int k=0; k<this.hets[ind].length; k++) {
						String x = this.hets_combinations[ind][i][k];
						this.haplotypes[2*ind][this.hets[ind][k]] = x;
						if(this.other_allele.containsKey(Integer.toString(this.hets[ind][k]+this.start)+" "+x)) {
							String y = this.other_allele.get(Integer.toString(this.hets[ind][k]+this.start)+" "+x);
							this.haplotypes[2*ind+1][this.hets[ind][k]] = y;
						}else {
							System.out.println("Wrong @ Partition this.other_allele.get(Integer.toString(this.hets[ind][k]+this.start)+x)");
						}
					}
					// [f] add back the hap count
					String new_hap1 = "";
					String new_hap2 = "";
					for(int j=0; j<this.partition_length; j++) {
						new_hap1 += this.haplotypes[2*ind][j];
						new_hap2 += this.haplotypes[2*ind+1][j];
					}
					if(this.hap_counts.containsKey(new_hap1)) {
						String x = this.hap_counts.get(new_hap1);
						this.hap_counts.put(new_hap1, Integer.toString(Integer.parseInt(x)+1));
					}else {
						this.hap_counts.put(new_hap1, "1");
					}
					if(this.hap_counts.containsKey(new_hap2)) {
						String x = this.hap_counts.get(new_hap2);
						this.hap_counts.put(new_hap2, Integer.toString(Integer.parseInt(x)+1));
					}else {
						this.hap_counts.put(new_hap2, "1");
					}
					// [g] count how often combination i was chosen
					this.ind_mode[ind][i] += 1;
					return;
				}
			}
		}
	}
	//*****************************************************
	public void sampling(int burn_in_times, int further_times, int thinning_interval) {
		// Runs the whole phasing for this window: candidate setup per individual, burn_in_times
		// resampling sweeps, further_times counted sweeps with thinned snapshots into
		// population_freq, then the final choice for each unresolved individual. Individuals with
		// no het sites are marked known at once.
		for(int ind=0; ind<this.ind_num; ind++) {
			int het_num = this.hets[ind].length;
			if(het_num==0) {
				// no heterozygous sites: the haplotypes are already known
				this.known_hap[2*ind] = true;
				this.known_hap[2*ind+1] = true;
				continue;
			}
			// The cast applies before the division. Only 2^(het_num-1) combinations are listed,
			// because a combination and its complement give the same unordered pair; het_num 3
			// gives 4.
			int potential_het_com_num = (int) Math.pow(2, het_num)/2;
			String[][] possible_het_com = new String[potential_het_com_num][het_num];
			// indicator counts 0,2,4,... so bit 0 is never set: column 0 always takes row
			// 2*ind+1's allele, and each set bit j takes row 2*ind's allele. For het_num 3 the
			// rows use bit patterns 000, 010, 100 and 110.
			BigInteger indicator = new BigInteger("0");
			BigInteger two = new BigInteger("2");
			for(int i=0; i<potential_het_com_num; i++) {
				for(int j=0; j<het_num; j++) {
					if(indicator.testBit(j)) {
						//put original in
						possible_het_com[i][j] = this.haplotypes[ind*2][this.hets[ind][j]];
					}else {
						//put other allele in
						possible_het_com[i][j] = this.haplotypes[ind*2+1][this.hets[ind][j]];
					}
				}
				indicator = indicator.add(two);
			}
			// Indices, as strings, of combinations some block contradicts; a set, so a combination
			// rejected by several blocks counts once.
			HashSet<String> not_valid_combinations = new HashSet<String>();
			Set<String[]> keys = this.block_keys2alleles[ind].keySet();
			Iterator it = keys.iterator();
			while(it.hasNext()) {
				String[] string_keys = (String[]) it.next();
				String[] alleles = this.block_keys2alleles[ind].get(string_keys);// the length should be same
				// this the alleles mapping from string_keys
				int block_len = string_keys.length;
				// get the other alleles based on the information from string_keys and alleles
				String[] the_other = new String[block_len];
				for(int k=0; k<block_len; k++) {
					if(this.other_allele.containsKey(string_keys[k]+" "+alleles[k])) {
						the_other[k] = this.other_allele.get(string_keys[k]+" "+alleles[k]);
					}else {
						System.out.println("Wrong @ Partition this.other_allele.get(string_keys[k]+alleles[k])");
					}
				}
				// find out if any potential_het_com is the same as alleles, and the_other at the same time
				int[] locations = new int[block_len];
				// locations[k] is the index in hets of the block's k-th position, so it can index a
				// combination's columns; a position where the individual is homozygous has none and
				// stays -1.
				for(int k=0; k<block_len; k++) {
					int position = Integer.parseInt(string_keys[k]) - this.start;
					locations[k] = -1;
					for(int m=0; m<this.hets[ind].length; m++) {
						if(position == this.hets[ind][m]) {
							locations[k] =  m;
						}
					}
				}
				// A combination fits this block when, at the block's het sites, it equals the
				// block alleles everywhere (original) or nowhere (other, as a het site has just
				// one other allele). Block alleles A,C against combination A,G clear both flags
				// and mark it invalid. A block touching no het site leaves both flags true.
				for(int j=0; j<potential_het_com_num; j++) {
					// a combination matching neither the block nor its other side is invalid
					boolean original = true;
					boolean other = true;
					for(int k=0; k<block_len; k++) {
						// penetrate through the block; a homozygous site fixes no phase
						if(locations[k] < 0) {
							continue;
						}
						// check original
						if(alleles[k].equals(possible_het_com[j][locations[k]])) {
							other = false;
						}else {
							original =false;
						}
					}
					if(other || original) {
						//does no harm
					}else {
						not_valid_combinations.add(Integer.toString(j));
					}
				}
			}
			//prerapre the potential_het_com first update the hets_combinations and hets_combi_probs
			int valid_number = potential_het_com_num-not_valid_combinations.size();
			if(valid_number<1) {
				System.out.println("Program wrong!--at individual "+ind+" updating:"+valid_number);
				System.out.println(potential_het_com_num+" "+not_valid_combinations.size());
				// With no consistent combination the individual is marked known and keeps its
				// phase.
				this.known_hap[2*ind] = true;
				this.known_hap[2*ind+1] = true;
				continue;
			}else if(valid_number ==1){
				// only one valid combination: the haplotypes take it and are known
				this.known_hap[2*ind] = true;
				this.known_hap[2*ind+1] = true;
				// Applies the single surviving combination through set_combination, which also
				// moves hap_counts.
				for(int j=0; j<potential_het_com_num; j++) {
					if(!not_valid_combinations.contains(Integer.toString(j))) {
						set_combination(ind, possible_het_com[j]);
					}
				}
				continue;
			}else {
				// more than one valid combination
				// should be handled by update_an_ind_once
				System.out.println("NOT trivial! In "+ind+" there are "+valid_number);
				System.out.println(potential_het_com_num+" "+not_valid_combinations.size());
				// These three arrays are allocated only here, which is what the update methods
				// need for every individual still unknown.
				this.hets_combinations[ind] = new String[valid_number][het_num];
				this.hets_combi_probs[ind] = new double[valid_number];
				this.ind_mode[ind] = new int[valid_number];
				int valid_hets_com_index = 0;
				for(int j=0; j<potential_het_com_num; j++) {
					if(not_valid_combinations.contains(Integer.toString(j))) {
						//does no harm
					}else {
						// add possible_het_com[j] into hets_combinations at valid_hets_com_index
						for(int k=0; k<het_num; k++) {
							this.hets_combinations[ind][valid_hets_com_index][k] = possible_het_com[j][k];
						}
						valid_hets_com_index += 1;
					}
				}
				// preparation finished!!
				// start updating_an_ind
			
				continue;
			}			
		}
		//**************************** burn_in_times stages
		for(int iteration=0; iteration<burn_in_times; iteration++) {
			// one iteration, burn in
			// step 1: updating_an_ind_once for each
			// [a] generate the random number list first
			double[] rans = new double[this.ind_num];
			// Each sweep visits every individual once, in the order Test.sort returns for a fresh
			// array of random draws.
			for(int i=0; i<this.ind_num; i++) {
				rans[i] = Test.randomNumber();
			}
			int[] indexes = Test.sort(rans);
			for(int i=0; i<this.ind_num; i++) {
				int ind = indexes[i];
				update_an_ind_once_burn_in(ind);
			}
		}
		//**************************** further_times stages
		for(int iteration=0; iteration<further_times; iteration++) {
			// one iteration after burn in
			// step 1: updating_an_ind_once for each
			double[] rans = new double[this.ind_num];
			for(int i=0; i<this.ind_num; i++) {
				rans[i] = Test.randomNumber();
			}
			int[] indexes = Test.sort(rans);
			for(int i=0; i<this.ind_num; i++) {
				int ind = indexes[i];
				update_an_ind_once_further(ind);
			} // one iteration ends
			
			// added into the population block
			if(iteration % thinning_interval == 0) {
				// add the current haplotypes into population_freq
				for(int i=0; i<this.haplotypes.length; i++) {
					String this_hap = "";
					for(int j=0; j<this.partition_length; j++) {
						this_hap += this.haplotypes[i][j];
					}
					
					if(this.population_freq.containsKey(this_hap)) {
						String x = this.population_freq.get(this_hap);
						String y = Integer.toString(Integer.parseInt(x)+1);
						this.population_freq.put(this_hap, y);
					}else {
						this.population_freq.put(this_hap, "1");
					}
				}
			}
			
		}
		// step 2: 
		// select the final haplotypes
		for(int ind=0; ind<this.ind_num; ind++) {
			if(this.known_hap[2*ind]) {
				// do nothing
			}else {
				// or, get the most often chosen combination
			
				int max=0;
				// Strict comparison keeps the lowest index on ties; with no further sweeps every
				// count is 0 and combination 0 is chosen.
				for(int i=1; i<this.ind_mode[ind].length; i++) {
					if(this.ind_mode[ind][max]<this.ind_mode[ind][i]) {
						max = i;
					}
				}
				// max is the index
				for(int k=0; k<this.hets[ind].length; k++) {
					String x = this.hets_combinations[ind][max][k];
					this.haplotypes[2*ind][this.hets[ind][k]] = x;
					if(this.other_allele.containsKey(Integer.toString(this.hets[ind][k]+this.start)+" "+x)) {
						String y = this.other_allele.get(Integer.toString(this.hets[ind][k]+this.start)+" "+x);
						this.haplotypes[2*ind+1][this.hets[ind][k]] = y;
					}else {
						System.out.println("Wrong @ Partition this.other_allele.get(Integer.toString(this.hets[ind][k]+this.start)+x)");
					}
				}
				
			}
		}
	}
	/**
	 * Puts combination on individual ind's het sites, the other haplotype taking the other alleles,
	 * and moves both haplotypes' counts in hap_counts with them.
	 */
	public void set_combination(int ind, String[] combination) {
		for(int h=2*ind; h<2*ind+2; h++) {
			// String.join gives the same key as the += concatenation used elsewhere; the old key
			// must be present, since the result of get is dereferenced directly.
			String old_hap = String.join("", this.haplotypes[h]);
			if(this.hap_counts.get(old_hap).equals("1")) {
				this.hap_counts.remove(old_hap);
			}else {
				this.hap_counts.put(old_hap, Integer.toString(Integer.parseInt(this.hap_counts.get(old_hap))-1));
			}
			for(int k=0; k<this.hets[ind].length; k++) {
				String x = combination[k];
				// Row 2*ind takes the combination and row 2*ind+1 the complement found in
				// other_allele at the absolute position.
				this.haplotypes[h][this.hets[ind][k]] = h==2*ind ? x : this.other_allele.get((this.hets[ind][k]+this.start)+" "+x);
			}
			String new_hap = String.join("", this.haplotypes[h]);
			if(this.hap_counts.containsKey(new_hap)) {
				this.hap_counts.put(new_hap, Integer.toString(Integer.parseInt(this.hap_counts.get(new_hap))+1));
			}else {
				this.hap_counts.put(new_hap, "1");
			}
		}
	}
	//*****************************************
	public double calculate_prob(String this_hap) {
		// this_hap is the string
		double prob = 0;
		// Scores a haplotype as a sum, over every distinct haplotype in hap_counts, of its count
		// times (mut*0.3)^s, with s the number of differing characters. r is 2*ind_num-2, the
		// haplotypes left after an update removes one pair. Theta 1 and ind_num 3 give r 4 and mut
		// 0.2; a stored haplotype with count 2 at distance 1 adds 2*0.2*0.3 = 0.12, one with count
		// 1 at distance 0 adds 1.
		Set<String> haps = this.hap_counts.keySet();
		double r = this.ind_num*2-2.0;
		double mut = this.theta/(this.theta+r);
		
		Iterator it = haps.iterator();
		while(it.hasNext()) {
			String hap = (String) it.next();
			if(this.hap_counts.containsKey(hap)){
				int r_alpha = Integer.parseInt(this.hap_counts.get(hap));
				// next, compute mu(b,a)
				int s = 0;
				char[] the_hap = this_hap.toCharArray();
				char[] compare = hap.toCharArray();
				// Indexing compare by this_hap's length needs every stored key to be at least that
				// long, as it is when all keys are built from the same partition_length
				// single-character columns.
				for(int j=0; j<the_hap.length; j++) {
					if(the_hap[j] != compare[j]) {
						s += 1;
					}
				}
				prob+= r_alpha*Math.pow(mut,s)*Math.pow(0.3, s);
			}else {
				System.out.println("Wrong @ Partition this.hap_counts.get(hap)");
			}
		}
		return prob;
	}
	
	/**
	 * Builds up to B candidate phasings of individual ind's het sites. Rows 0 and 1 are its
	 * current two haplotypes at those sites; later rows take alleles from population_freq
	 * haplotypes, in the order Test.sort leaves them, that match row 2*ind at every non-het
	 * column. The individual's own two haplotypes are excluded from that pool. B must be at least
	 * 2; an individual without het sites gets one empty row.
	 */
	public String[][] candidate_for_ligation(int ind, int B) {
		if(this.hets[ind].length==0) {
			String[][] empty = new String[1][0];
			return empty;
		}
		
		// get one hap's string out
		String hap_self = "";
		String hap_self_other="";
		for(int i=0; i<this.partition_length; i++) {
			hap_self += this.haplotypes[ind*2][i];
			hap_self_other += this.haplotypes[ind*2+1][i];
		}
		
		// copy the population pool
		// without the original and its other
		Set<String> haps_set_ori = this.population_freq.keySet();
		HashSet<String> haps_set_clone = new HashSet<String>();
		Iterator it = haps_set_ori.iterator();
		while(it.hasNext()) {
			String this_com = (String) it.next();
			haps_set_clone.add(this_com);
		}
		if(!haps_set_clone.contains(hap_self) || !haps_set_clone.contains(hap_self_other)) {
			System.out.println("BIG REEOR: @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		}
		haps_set_clone.remove(hap_self);
		haps_set_clone.remove(hap_self_other);
		
		//======= have deleted
		// find out top B hap1, to do so ranking the freq
		Object[] haps1_object = haps_set_clone.toArray();
		String[] haps1_array = new String[haps1_object.length];
		int[] haps1_freq = new int[haps1_object.length];
		for(int i=0; i<haps1_object.length; i++) {
			haps1_array[i] = (String) haps1_object[i];
			if(this.population_freq.containsKey(haps1_array[i])) {
				haps1_freq[i] = Integer.parseInt(this.population_freq.get(haps1_array[i]));
			}else {
				System.out.println("Wrong @ Partition this.population_freq.get(haps1_array[i])");
			}
		}
		// rank the haplotypes by frequency
		Test.sort(haps1_freq, haps1_array);
		int hets_len = this.hets[ind].length;
		
		String[][] possible_hets_com_par1 = new String[B][hets_len];
		for(int i=0; i<hets_len; i++) {
			possible_hets_com_par1[0][i]= this.haplotypes[2*ind][this.hets[ind][i]];
			possible_hets_com_par1[1][i]= this.haplotypes[2*ind+1][this.hets[ind][i]];
		}
		// Rows 0 and 1 are already filled, so pool candidates start at row 2.
		int potential_par_number = 2;
		int haps1_array_index = 0;
		HashSet<String> hets_locs_par1 = new HashSet<String>();
		for(int i=0; i<hets_len;i++) {
			hets_locs_par1.add(this.hets[ind][i]+"");
		}
		// Stops at B rows or when the ranked pool runs out.
		while(potential_par_number<B && haps1_array_index<haps1_array.length) {
			//check whether it is consistent with the population? homo positions
			boolean consistent=true;
			// Consistent means differing from hap_self only at het columns: hap_self ACGT with
			// hets {1,3} accepts ATGA but not TCGT.
			for(int i=0; i<this.partition_length; i++) {
				if(!haps1_array[haps1_array_index].substring(i, i+1).equals(hap_self.substring(i, i+1))) {
					if(hets_locs_par1.contains(i+"")) {
						
					}else {
						consistent=false;
						break;
					}
				}
			}
			if(consistent) {
				// fill into the array to be searched
				for(int i=0; i<hets_len; i++) {
					int from = this.hets[ind][i];
					possible_hets_com_par1[potential_par_number][i] = haps1_array[haps1_array_index].substring(from, from+1);
				}
				potential_par_number += 1;
			}
			haps1_array_index += 1;
		}
		// Trims unused rows, so with B at least 2 the result has between 2 and B rows.
		String[][] for_return = new String[potential_par_number][hets_len];
		for(int i=0; i<potential_par_number; i++) {
			for(int k=0; k<hets_len; k++) {
				for_return[i][k] = possible_hets_com_par1[i][k];
			}
		}
		return for_return;
	}
	
	/**
	 * Drops complementary rows from a list of het-site combinations: row i pairs with the first
	 * later row that differs from it at every column, that row is kept and marked, and i is kept
	 * only if it is the last row. Rows AC, GT, AT give {GT, AT}: AC pairs with GT, and AT is last.
	 * Output order follows the HashSet, and since String[] hashes by identity, rows with equal
	 * contents are not merged. Needs at least one row, as original[0] fixes the width.
	 */
	public static String[][] remove_pair(String[][] original){
		int potential_par1_number = original.length;
		int hets_len = original[0].length;
		HashSet<String[]> pair_deleted = new HashSet <String[]>();
		boolean [] put_already = new boolean[potential_par1_number];
		for(int i=0; i<potential_par1_number; i++) {
			if(!put_already[i]) {
				boolean has_pair = true;
				for(int j=i+1; j<potential_par1_number; j++) {
					has_pair = true;
					for(int k=0; k<hets_len; k++) {
						if(original[i][k].equals(original[j][k])) {
							has_pair = false;
							break;
						}
					}
					if(has_pair) {
						pair_deleted.add(original[j]);
						put_already[j] = true;
						break;				
					}
				}
				if(!has_pair || i==potential_par1_number-1) {
					pair_deleted.add(original[i]);
				}
			}
		}
		String[][] hets_com_par1 = new String[pair_deleted.size()][hets_len];
		int hets_com_index =0;
		Iterator it = pair_deleted.iterator();
		while(it.hasNext()) {
			String[] this_com = (String[]) it.next();
			for(int k=0; k<hets_len; k++) {
				hets_com_par1[hets_com_index][k] = this_com[k];
			}
			hets_com_index += 1;
		}
		return hets_com_par1;
	}
	/**
	 * Checks only the first haplotype against both true sequences and reports the smaller mismatch
	 * count, so a swapped phase is not counted as an error. sequences is indexed by absolute
	 * position, from start through end, both inclusive.
	 */
	public void compare(Fasta right_hap) {
		for(int ind=0; ind<this.ind_num; ind++) {
			int count1=0;
			int count2=0;
			int[] record1 = new int[this.partition_length];
			int[] record2 = new int[this.partition_length];
			// Walks absolute positions: haplotype cells are read at i-start, true sequences at i.
			for(int i=this.start; i<=this.end; i++) {
				if(!this.haplotypes[ind*2][i-this.start].equals(right_hap.sequences[ind*2].substring(i, i+1))) {
					record1[count1] = i;
					count1++;
				}
				if(!this.haplotypes[ind*2][i-this.start].equals(right_hap.sequences[ind*2+1].substring(i, i+1))) {
					record2[count2] = i;
					count2++;
				}
			}
			// On a tie the positions recorded against the first true sequence are printed.
			int count = count1;
			if(count1 > count2) {
				count = count2;
			}else {
				count = count1;
			}
			if(count != 0) {
				// mismatches found
				System.out.println("Par: from "+this.start+" to "+this.end+" : "+"At ind "+ind+": "+count);
				if(count1 == count) {
					for(int i=0; i<count1; i++) {
						System.out.print(record1[i]+" ");
					}
				}else if(count2 == count){
					for(int i=0; i<count2; i++) {
						System.out.print(record2[i]+" ");
					}
				}
				System.out.println();
			}
		} // one individual ends
		
	}
	
}
