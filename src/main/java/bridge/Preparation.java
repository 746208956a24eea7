/*
 * Turns SNP call files, paired alignment lines and four-line read records into phasing input
 * files. SNP call lines are first filtered, so that strongly one-sided non-reference calls become
 * SNP_hom lines. Heterozygous positions are then matched against read pairs, recording the base
 * and qualities each mate shows at two such positions. Those observations are grouped into blocks
 * of positions whose alleles are linked. Finally each individual's SNP and block files are merged
 * into one SNP matrix, one quality matrix and one block file. The methods share no state and pass
 * data only through files, joined by the position text in field 3 of each space-normalized SNP
 * line.
 */
package bridge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds only static methods and no fields, so nothing carries over from one call to the next.
 */
public class Preparation {
	
	/**
	 * Splits on one character in three passes: count the separators, measure each token, then copy
	 * the characters. Unlike String.split it keeps empty tokens, including a trailing one, so
	 * "a..b" gives "a", "", "b" and "r7." gives "r7", "". A line with no separator comes back as a
	 * one-element array holding the whole line.
	 */
	public static String[] mysplit(String line, char sep)
	{
		char[] array=line.toCharArray();
		int number=0;
		for(int i=0;i<array.length;i++)
		{
			if(array[i]==sep) number++;
			
		}
		
		// There is always one more token than separators, so an empty line yields a single empty
		// token.
		String[] result=new String[number+1];
		int[] lens=new int[number+1];
		{
			int index=0;
			int len=0;
			for(int i=0;i<array.length;i++)
			{
				if(array[i]!=sep) len++;
				else
				{
					lens[index]=len;
					len=0;
					index++;
				}
			}
			lens[number]=len; //the last token has no trailing separator
		}
		
		{
			int current_loc=0;
			for(int i=0;i<number+1;i++)
			{
				char[] token=new char[lens[i]];
				for(int j=0;j<lens[i];j++)
					token[j]=array[current_loc+j];
				// Advancing by lens[i]+1 steps over the token and its separator, so current_loc
				// lands on the next token's first character.
				current_loc=current_loc+lens[i]+1;
				result[i]=new String(token);
			}
			
		}
		return result;
	}
	

	/**
	 * Collapses runs of spaces to one and drops leading spaces, but leaves one trailing space
	 * after the last token: "  SNP_hez:   12 A" becomes "SNP_hez: 12 A ". Callers split the result
	 * on a space, and String.split drops that trailing empty token, so field indices count
	 * non-empty fields only. Tabs are not treated as separators and stay inside tokens.
	 */
	public static String deleMoreSpaces(String in)
	{
		String out="";
		String[] cut=in.split(" ");
		for(int i=0;i<cut.length;i++)
		{
			if(!cut[i].equals(""))
				out=out+cut[i]+" ";
		}
		return out;
	}
	
	/**
	 * Pairs A with T and C with G in either case, keeping the case of the input. Any other
	 * character, such as N, is returned unchanged.
	 */
	public static char complement(char base)
	{
		char result='N';
		if(base=='A')
			result='T';
		else if(base=='T')
			result='A';
		else if(base=='C')
			result='G';
		else if(base=='G')
			result='C';
		else if(base=='a')
			result='t';
		else if(base=='t')
			result='a';
		else if(base=='c')
			result='g';
		else if(base=='g')
			result='c';
		else
			result=base;
		return result;
	}
	
	/**
	 * Copies a SNP file, keeping only lines that start with SNP_ and dropping every other line. A
	 * call whose largest base count exceeds the next largest by more than threshold times counts
	 * as one-sided. Such a call is dropped if that base is the reference base in field 5;
	 * otherwise it is rewritten as a SNP_hom line naming that base. Any read or parse error prints
	 * a stack trace and ends the run, leaving the output partly written.
	 */
	public static void ssaha_snp_filter(String snp_in,String snp_out,double threshold)
	{
		try
		{
			BufferedReader br=new BufferedReader(new FileReader(snp_in));
			String line_SNP=br.readLine();
			BufferedWriter bw=new BufferedWriter(new FileWriter(snp_out));
			while(null!=line_SNP)
			{
				if(line_SNP.startsWith("SNP_"))
				{
					// Fields are counted after collapsing spaces: field 0 is the line tag, field 5
					// the reference base and field 6 the called allele.
					String[] temp=deleMoreSpaces(line_SNP).split(" ");
					String ref=temp[5];
					
					int counts[]=new int[4];
					String allele_table[]={"A","C","G","T"};
					// Columns 7 to 10 are read as A, C, G, T counts, as cal_hez_quality reads them,
					// matching allele_table's order.
					for(int i=0;i<4;i++)
						counts[i]=Integer.parseInt(temp[7+i]);
					// The checks below take index 0 as the major base and index 1 as the
					// runner-up, so allele_table has to be reordered together with counts.
					Test.sort(counts,allele_table);
					// A site with only one observed base is copied through unchanged, which also
					// keeps the division below from dividing by zero.
					if(counts[1]==0)//both major and minor alleles are 0;since counts is in descending order
					{
						bw.write(line_SNP+"\n");
						line_SNP=br.readLine();
						continue;
					}
					// Example with threshold 5: counts 30 and 4 give 7.5, so the site is
					// one-sided. Counts 30 and 10 give 3.0, and the line is copied as it is.
					if( (double)counts[0]/(double)counts[1]> threshold)
					{
						// A one-sided call on the reference base is not a variant, so nothing is
						// written for it.
						if(allele_table[0].equals(ref))//is ref 
						{
							line_SNP=br.readLine();
							continue;
						}
						// The rewritten line has the same 17 fields as the input, with field 6
						// replaced by the major base. Later readers can therefore still take the
						// position from field 3 and the allele from field 6.
						bw.write("SNP_hom: ");
						for(int i=1;i<=5;i++)
							bw.write(temp[i]+" ");
						bw.write(allele_table[0]+" ");
						for(int i=7;i<=16;i++)
							bw.write(temp[i]+" ");
						bw.write("\n");
					}
					else
					{
						bw.write(line_SNP+"\n");
					}
				}
				line_SNP=br.readLine();
			}
			bw.flush();
			br.close();
			bw.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	/**
	 * Collects the base each mate shows at two heterozygous positions, for read pairs that cover
	 * such a pair of positions. It makes one pass over each of three files. The first gives
	 * heterozygous positions from the SNP file. The second takes alignment lines whose read names
	 * end in p1k followed by q1k. The third reads the read file in four-line records: name, bases,
	 * a third line and qualities. Alignment line k and read record k must describe the same read,
	 * because the two are joined only by their 1-based line and record numbers.
	 */
	public static void look_for(String SNP,String cigar,String reads,String pairs)
	{
		try
		{
			BufferedReader br1=new BufferedReader(new FileReader(SNP));
			String line_SNP=br1.readLine();
			HashMap<String,String> hez_map=new HashMap<String,String>();
			while(null!=line_SNP)
			{
				if(line_SNP.startsWith("SNP_hez"))
				{
					String[] temp=deleMoreSpaces(line_SNP).split(" ");
					// Keys are position strings exactly as written in the file, so later lookups
					// must build the same text, for example 1200 and not 01200.
					String offset=temp[3];
					String allele=temp[6];
					hez_map.put(offset, allele);
				}
				line_SNP=br1.readLine();
			}
			Set<String> keys = hez_map.keySet();
			System.out.println("Het_SNPs:");
			for(Iterator it = keys.iterator(); it.hasNext(); ) {
				String key = (String) it.next();
				System.out.println(key+" "+hez_map.get(key));
			}
			
			
			BufferedReader br2=new BufferedReader(new FileReader(cigar));
			String line_cigar=br2.readLine();
			String line_cigar_old="";
			HashMap<String,String> readno2snp=new HashMap<String,String>();
			HashMap<String,String> readno2cigar=new HashMap<String,String>();
			int state=0; //0 before a p1k line; 1 after a p1k line; back to 0 after the q1k line
			int start1=0,end1=0;
			long reads_no=1;  //reads number start with 1, however in counting, the first one is still 0
			while(line_cigar!=null)
			{
				String[] temp=line_cigar.split(" ");
				// Takes the text after the first dot of the read name, so r7.p1k gives p1k. A name
				// without a dot throws and ends the run through the catch.
				String[] read_name_parts=mysplit(temp[1],'.');
				String name_end=read_name_parts[1];
				
				if(state==1)
				{
					// A second p1k line arriving before any q1k line replaces the stored span.
					if(name_end.equals("p1k"))
					{
						// Fields 6 and 7 are taken as the reference start and end that the
						// alignment covers.
						start1=Integer.parseInt(temp[6]);
						end1=Integer.parseInt(temp[7]);					
					}
					else if(name_end.equals("q1k"))
					{
						// Three double loops test every position pair across the two spans and
						// within each span, so the work grows with the product of the span
						// lengths.
						int start2=Integer.parseInt(temp[6]);
						int end2=Integer.parseInt(temp[7]);
						// p snp and q snp
						for(int i=start1;i<end1;i++)
							for(int j=start2;j<end2;j++)
							{
								if(hez_map.containsKey(Integer.toString(i)) && hez_map.containsKey(Integer.toString(j)))
								{
									readno2snp.put(Long.toString(reads_no-1),i+"\n"+j);
									readno2cigar.put(Long.toString(reads_no-1),line_cigar_old+"\n"+line_cigar);
								}
							}
						// p snp and p snp (both adjacent p snp and non-adjacent p snp) 
						for(int i=start1;i<end1;i++)
							for(int j=i+1;j<end1;j++)
							{
								if(hez_map.containsKey(Integer.toString(i)) && hez_map.containsKey(Integer.toString(j)))
								{
									readno2snp.put(Long.toString(reads_no-1),i+"\n"+j);
									readno2cigar.put(Long.toString(reads_no-1),line_cigar_old+"\n"+line_cigar);
								}
							}

						// q snp and q snp
						for(int i=start2;i<end2;i++)
							for(int j=i+1;j<end2;j++)
							{
								if(hez_map.containsKey(Integer.toString(i)) && hez_map.containsKey(Integer.toString(j)))
								{
									readno2snp.put(Long.toString(reads_no-1),i+"\n"+j);
									readno2cigar.put(Long.toString(reads_no-1),line_cigar_old+"\n"+line_cigar);
								}
							}
						// After the reset, a q1k line with no p1k line before it falls into the
						// other branch and is ignored.
						state=0;
					}
					else
						System.out.println("Cigar file"+cigar+"Error!");
				}
				else
				{
					if(name_end.equals("p1k"))
					{				
						start1=Integer.parseInt(temp[6]);
						end1=Integer.parseInt(temp[7]);
						state=1;
					}
				}
				
				line_cigar_old=line_cigar;
				line_cigar=br2.readLine();
				// The counter advances for every alignment line, ignored ones included, so it
				// always equals the line number.
				reads_no++;
			}
			
			// The loop below stops when the fourth line of a record is missing.
			BufferedReader br3=new BufferedReader(new FileReader(reads));
			String line_reads_nm=br3.readLine();
			String line_reads_bases=br3.readLine();
			String line3=br3.readLine();
			String line_reads_qualities=br3.readLine();
			BufferedWriter bw=new BufferedWriter(new FileWriter(pairs));
			long reads_number=1;
			while(line_reads_qualities!=null)
			{
				int len=line_reads_qualities.length();
				String key=Long.toString(reads_number);
				// A match means this record is the first mate; the record after it is read further
				// down as the second mate.
				if(readno2cigar.containsKey(key)) 
				{
					
					System.out.println("\n"+readno2cigar.get(key));
					System.out.println(readno2snp.get(key));
					System.out.println(line_reads_nm);
					System.out.println(line_reads_bases);
					System.out.println(line_reads_qualities);
					String[] cigar_pair=readno2cigar.get(key).split("\n");
					String[] cigar0=cigar_pair[0].split(" ");
					String[] cigar1=cigar_pair[1].split(" ");
					
					// A pair in which either alignment line does not have exactly 12 fields is
					// skipped. The record read here is then checked at the top of the loop like
					// any other.
					if(cigar0.length!=12 || cigar1.length!=12)
					{
						line_reads_nm=br3.readLine();
						line_reads_bases=br3.readLine();
						line3=br3.readLine();
						line_reads_qualities=br3.readLine();
						reads_number++;
						continue;
					}
					String[] snp_pair=readno2snp.get(key).split("\n");
					char[] allele_pair=new char[2];
					char[] quality_pair=new char[2];
					String[] mapping_quality_pair=new String[2];
					int snp0=Integer.parseInt(snp_pair[0]);
					int snp1=Integer.parseInt(snp_pair[1]);
					int ref_start0=Integer.parseInt(cigar0[6]);
					int ref_end0=Integer.parseInt(cigar0[7]);
					// The covered range is inclusive at both ends. On the plus strand the read
					// position counts forward from column 2: ref start 100, SNP 105 and column 2
					// of 1 give position 6, read at index 5 because positions are 1-based.
					if(snp0>=ref_start0 && snp0<=ref_end0)
					{
						if(cigar0[4].equals("+"))
						{
							int loc0=(snp0-ref_start0)+Integer.parseInt(cigar0[2]);
							allele_pair[0]=line_reads_bases.toCharArray()[loc0-1];
							quality_pair[0]=line_reads_qualities.toCharArray()[loc0-1];
							// The mapping quality is the second piece of field 0 when that field
							// is split on "::".
							mapping_quality_pair[0]=cigar0[0].split("::")[1];
						}
						else if(cigar0[4].equals("-"))
						{
							// The minus strand counts back from the reference end and takes the
							// complement base; the quality character is kept as it is. Ref end 150,
							// SNP 140 and column 3 of 1 give position 11.
							int loc0=(ref_end0-snp0)+Integer.parseInt(cigar0[3]);
							if(loc0-1==50)
							{System.out.println("loc0-1==50!!!");System.out.println(cigar_pair[0]);}
							allele_pair[0]=complement(line_reads_bases.toCharArray()[loc0-1]);
							quality_pair[0]=line_reads_qualities.toCharArray()[loc0-1];
							mapping_quality_pair[0]=cigar0[0].split("::")[1];
						}
						else
							System.out.println("ERROR: orientation");
					}
					// The second SNP is looked up in the same mate, so one mate can supply both
					// alleles.
					if(snp1>=ref_start0 && snp1<=ref_end0)
					{
						if(cigar0[4].equals("+"))
						{
							int loc1=(snp1-ref_start0)+Integer.parseInt(cigar0[2]);
							allele_pair[1]=line_reads_bases.toCharArray()[loc1-1];
							quality_pair[1]=line_reads_qualities.toCharArray()[loc1-1];
							mapping_quality_pair[1]=cigar0[0].split("::")[1];
						}
						else if(cigar0[4].equals("-"))
						{
							int loc1=(ref_end0-snp1)+Integer.parseInt(cigar0[3]);
							allele_pair[1]=complement(line_reads_bases.toCharArray()[loc1-1]);
							quality_pair[1]=line_reads_qualities.toCharArray()[loc1-1];
							mapping_quality_pair[1]=cigar0[0].split("::")[1];
						}
						else
							System.out.println("ERROR: orientation");
					}
					
					//mate2
					line_reads_nm=br3.readLine();
					// The second mate must be the very next record. Reading it here, plus the read
					// at the end of the loop, moves past both mates. If the file ends here, the
					// length call below throws on the null line.
					line_reads_bases=br3.readLine();
					line3=br3.readLine();
					line_reads_qualities=br3.readLine();
					len=line_reads_qualities.length();
					reads_number++;
				
					System.out.println(line_reads_nm);
					System.out.println(line_reads_bases);
					System.out.println(line_reads_qualities);
					
					int ref_start1=Integer.parseInt(cigar1[6]);
					int ref_end1=Integer.parseInt(cigar1[7]);
					// A position that both mates cover takes the second mate's base and qualities,
					// because these writes come after the first mate's.
					if(snp0>=ref_start1 && snp0<=ref_end1)
					{
						if(cigar1[4].equals("+"))
						{
							int loc0=(snp0-ref_start1)+Integer.parseInt(cigar1[2]);
							allele_pair[0]=line_reads_bases.toCharArray()[loc0-1];
							quality_pair[0]=line_reads_qualities.toCharArray()[loc0-1];
							mapping_quality_pair[0]=cigar1[0].split("::")[1];
						}
						else if(cigar1[4].equals("-"))
						{
							int loc0=(ref_end1-snp0)+Integer.parseInt(cigar1[3]);
							allele_pair[0]=complement(line_reads_bases.toCharArray()[loc0-1]);
							quality_pair[0]=line_reads_qualities.toCharArray()[loc0-1];
							mapping_quality_pair[0]=cigar1[0].split("::")[1];
						}
						else
							System.out.println("ERROR: orientation");
					}
					if(snp1>=ref_start1 && snp1<=ref_end1)
					{
						if(cigar1[4].equals("+"))
						{
							int loc1=(snp1-ref_start1)+Integer.parseInt(cigar1[2]);
							allele_pair[1]=line_reads_bases.toCharArray()[loc1-1];
							quality_pair[1]=line_reads_qualities.toCharArray()[loc1-1];
							mapping_quality_pair[1]=cigar1[0].split("::")[1];
						}
						else if(cigar1[4].equals("-"))
						{
							int loc1=(ref_end1-snp1)+Integer.parseInt(cigar1[3]);
							allele_pair[1]=complement(line_reads_bases.toCharArray()[loc1-1]);
							quality_pair[1]=line_reads_qualities.toCharArray()[loc1-1];
							mapping_quality_pair[1]=cigar1[0].split("::")[1];
						}
						else
							System.out.println("ERROR: orientation");
					}
					
						// Each output line holds position, base, base-quality character and
						// mapping quality for the first SNP, then a tab, then the same four values
						// for the second SNP.
						System.out.println(snp0+" "+allele_pair[0]+" "+quality_pair[0]+" "+mapping_quality_pair[0]
						+"\t"+snp1+" "+allele_pair[1]+" "+quality_pair[1]+" "+mapping_quality_pair[1]);
						bw.write(snp0+" "+allele_pair[0]+" "+quality_pair[0]+" "+mapping_quality_pair[0]
						+"\t"+snp1+" "+allele_pair[1]+" "+quality_pair[1]+" "+mapping_quality_pair[1]+"\n");
						bw.flush();
				}

				line_reads_nm=br3.readLine();
				line_reads_bases=br3.readLine();
				line3=br3.readLine();
				line_reads_qualities=br3.readLine();
				reads_number++;
			}
			br1.close();
			br2.close();
			br3.close();
			bw.close();
			
		}	
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Receives a bridge value built in combine_pairs: the allele pair, then one quality group per
	 * observation. It does not read that value.
	 */
	public static double cal_confidence(String value)
	{
		//every bridge currently gets full confidence
		return 1.0;
	}
	
	/**
	 * Groups the pairs file written by look_for into blocks of linked alleles. Repeated
	 * observations of the same ordered position pair are checked for agreement, and consistent
	 * pairs are kept as links. Links that share a position are merged into blocks, each block
	 * holding one allele per position. Each block is written as two lines: its positions in
	 * ascending order, then their alleles in the same order.
	 */
	public static void combine_pairs(String snp_file,String pairs_file,String blocks_file,double confi_threshold)
	{
		try
		{
			BufferedReader br1=new BufferedReader(new FileReader(snp_file));
			String line_SNP=br1.readLine();
			HashMap<String,String> hez_map=new HashMap<String,String>();
			while(null!=line_SNP)
			{
				if(line_SNP.startsWith("SNP_hez"))
				{
					String[] temp=deleMoreSpaces(line_SNP).split(" ");
					String offset=temp[3];
					String allele=temp[6];
					hez_map.put(offset, allele);
				}
				line_SNP=br1.readLine();
			}
			Set<String> keys = hez_map.keySet();
			for(Iterator it = keys.iterator(); it.hasNext(); ) {
				String key = (String) it.next();
				System.out.println(key+" "+hez_map.get(key));
			}
				
			BufferedReader br=new BufferedReader(new FileReader(pairs_file));
			String line=br.readLine();
			HashMap<String,String> bridges=new HashMap<String,String>();
			HashSet<String> problems=new HashSet<String>();
			HashSet<String> blocks_material=new HashSet<String>();
			while(null!=line)
			{
				String[] pair=line.split("\t");
				String[] snp0=pair[0].split(" ");
				String[] snp1=pair[1].split(" ");
				if(snp0[0].equals(snp1[0])) //skip pairs that join a SNP position to itself
				{			
					line=br.readLine();
					continue;
				}
				// The key keeps the order of the pair, so 100 then 200 and 200 then 100 count as
				// separate bridges.
				String key=snp0[0]+"\t"+snp1[0];
				if(bridges.containsKey(key))
				{
					String value=bridges.get(key);
					String[] alleles=value.split("\t")[0].split(" ");
					
					// The genotype is split on "/", and other_allele is whichever of its two
					// alleles the first observation did not show: for A/G, having seen A gives G.
					// A position missing from the SNP file makes get return null, and the run
					// stops in the catch.
					String[] hez0=hez_map.get(snp0[0]).split("/");
					String other_allele0=alleles[0].equals(hez0[1])?hez0[0]:hez0[1];
					
					String[] hez1=hez_map.get(snp1[0]).split("/");
					String other_allele1=alleles[1].equals(hez1[1])?hez1[0]:hez1[1];
					
					// A later observation agrees if it repeats the first pair or shows both other
					// alleles. Example: genotypes A/G at 100 and C/T at 200 with first pair A C.
					// Then G T agrees, while A T marks the key as a problem.
					if( (!(alleles[0].equals(snp0[1])&&alleles[1].equals(snp1[1])) ) &&
						(!(other_allele0.equals(snp0[1])&&other_allele1.equals(snp1[1])) ) 
						)
					{
						problems.add(key);
					}
					else
					{
						if(snp0.length<3) 
							System.out.println("problem of snp0");
						if(snp1.length<3) System.out.println("problem of snp1");
						// A consistent observation appends its two base-quality characters and two
						// mapping qualities, which are items 2 and 3 of each side.
						value+="\t"+snp0[2]+" "+snp1[2]+" "+snp0[3]+" "+snp1[3];
						bridges.put(key, value);
					}
				}
				else
				{
					if(snp0.length<3) System.out.println("problem of snp0");
					if(snp1.length<3) System.out.println("problem of snp1");
					// The value starts as the allele pair, a tab, then the first observation's
					// qualities. Only the part before the first tab is used to build blocks.
					String value=snp0[1]+" "+snp1[1]+"\t"+snp0[2]+" "+snp1[2]+" "+snp0[3]+" "+snp1[3];
					bridges.put(key,value);
				}
				line=br.readLine();
			}
			keys = bridges.keySet();
			for(Iterator it = keys.iterator(); it.hasNext(); ) 
			{
				String key = (String) it.next();
				String value=bridges.get(key);
				// Since cal_confidence returns 1.0, a threshold below 1.0 keeps every bridge not
				// marked as a problem, and a threshold of 1.0 or more keeps none. A problem key
				// stays out even if most of its observations agreed.
				if(cal_confidence(value)>confi_threshold && (!problems.contains(key)))
					blocks_material.add(key+"\t"+value.split("\t")[0]);
			}
				
			for(Iterator it=blocks_material.iterator();it.hasNext();)
			{
				String key=(String)it.next();
				System.out.println("blocks_material: "+key);
			}
			for(Iterator it=problems.iterator();it.hasNext();)
			{
				String key=(String)it.next();
				System.out.println("Inconsistent pairs: "+key+"\n");
			}
			
			// At most one block is started per link, so the number of links bounds the array.
			int max_potential_block_num=blocks_material.size();
			int current_block_number=0;
			HashMap<String,String>[] block=new HashMap[max_potential_block_num]; //[block id][<node,allele>]
			
			for(Iterator it=blocks_material.iterator();it.hasNext();)
			{
				String key=(String)it.next();
				String[] snps=key.split("\t");
				String[] alleles=snps[2].split(" ");
				boolean find=false;
				int find_place=-1;
				// Blocks emptied by an earlier merge still count in current_block_number but hold
				// no keys, so they never match here.
				for(int i=0;i<current_block_number;i++)
				{
					if(block[i].containsKey(snps[0]) || block[i].containsKey(snps[1]) )
					{
						if (!find)
						{
							// The first block holding either position receives the link. If it
							// holds that position with the linked allele, the other position gets
							// its linked allele. If it holds the genotype's other allele, the
							// other position also gets its other allele, keeping the phase
							// flipped. put replaces any allele already stored for that position.
							if(block[i].containsKey(snps[0]))
							{
								if(block[i].get(snps[0]).equals(alleles[0]))
									block[i].put(snps[1], alleles[1]);
								else
								{
									String[] hez0=hez_map.get(snps[0]).split("/");
									String other_allele0=alleles[0].equals(hez0[1])?hez0[0]:hez0[1];
									String[] hez1=hez_map.get(snps[1]).split("/");
									String other_allele1=alleles[1].equals(hez1[1])?hez1[0]:hez1[1];
									if(block[i].get(snps[0]).equals(other_allele0))
										block[i].put(snps[1], other_allele1);
									else
									{
										System.out.println("Problem at constructing blocks!");
									}
								}
							}
							else
							{
								if(block[i].get(snps[1]).equals(alleles[1]))
									block[i].put(snps[0], alleles[0]);
								else
								{
									String[] hez0=hez_map.get(snps[0]).split("/");
									String other_allele0=alleles[0].equals(hez0[1])?hez0[0]:hez0[1];
									String[] hez1=hez_map.get(snps[1]).split("/");
									String other_allele1=alleles[1].equals(hez1[1])?hez1[0]:hez1[1];
									if(block[i].get(snps[1]).equals(other_allele1))
										block[i].put(snps[0], other_allele0);
									else
									{
										System.out.println("Problem at constructing blocks!");
									}
								}
								
							}
							// Any later block holding either position is merged into this one,
							// because the link now joins them.
							find=true;
							find_place=i;
						}
						else 
						{
							boolean same_chr=false; //if true, same chromosome; else, different chromosomes
							// Two blocks agree when a shared position carries the same allele in
							// both; otherwise block i is taken to hold the opposite phase.
							if( block[i].containsKey(snps[0]) && block[find_place].containsKey(snps[0]) )
							{
								if(block[i].get(snps[0]).equals(block[find_place].get(snps[0])))
									same_chr=true;							
							}
							
							if( block[i].containsKey(snps[1]) && block[find_place].containsKey(snps[1]) )
							{
								if(block[i].get(snps[1]).equals(block[find_place].get(snps[1])))
									same_chr=true;							
								
							}
							Set<String> block_i_keys = block[i].keySet();
							if(same_chr)
							{
								for(Iterator it2 = block_i_keys.iterator(); it2.hasNext(); ) 
								{
									String the_node = (String) it2.next();
									block[find_place].put(the_node,block[i].get(the_node));
								}								
							}
							else
							{
								// Each allele of block i is swapped for the other allele of its
								// genotype before copying. Example: find_place has 300 T, and
								// block i has 300 A and 400 G, for genotypes A/T and G/C. The
								// merge adds 400 C.
								for(Iterator it2 = block_i_keys.iterator(); it2.hasNext(); ) 
								{
									String the_node = (String) it2.next();
									String allele=block[i].get(the_node);
									String[] hez=hez_map.get(the_node).split("/");
									String other_allele=allele.equals(hez[1])?hez[0]:hez[1];
									block[find_place].put(the_node,other_allele);
								}								
							}
							// The cleared block stays in the array as an empty map and is skipped
							// when writing.
							block[i].clear();
						}
					}
				}
				
				if(!find)
				{
					// A link that touches no existing block starts a new block holding both
					// positions and alleles.
					block[current_block_number]=new HashMap<String,String>();
					block[current_block_number].put(snps[0],alleles[0]);
					block[current_block_number].put(snps[1],alleles[1]);
					current_block_number++;
				}
			}
			
			BufferedWriter bw=new BufferedWriter(new FileWriter(blocks_file));
			for(int i=0;i<current_block_number;i++)
			{
				if(block[i].size()==0)
					continue;
				// Positions are sorted as integers, not as strings, so 900 comes before 1200.
				// Alleles are then fetched by the same integer text.
				int snp_nums[]=new int[block[i].size()];
				int index_snp_nums=0;
				Set<String> block_i_keys = block[i].keySet();
				for(Iterator it2 = block_i_keys.iterator(); it2.hasNext(); ) 
				{
					String the_node = (String) it2.next();
					snp_nums[index_snp_nums++]=Integer.parseInt(the_node);
				}
				Arrays.sort(snp_nums);
				for(int k=0;k<snp_nums.length;k++)
					bw.write(snp_nums[k]+" ");
				bw.write("\n");
				for(int k=0;k<snp_nums.length;k++)
					bw.write(block[i].get(Integer.toString(snp_nums[k]))+" ");
				bw.write("\n");
				bw.flush();
			}
			br1.close();
			br.close();
			bw.close();
			
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Scores a heterozygous call from the counts of its two alleles: 1.0 when they are balanced,
	 * falling to 0.0 as one dominates. The line must already have single spaces, because it is
	 * split on one space. Each allele's count is its uppercase field (7 to 10 for A, C, G, T)
	 * minus its lowercase field (13 to 16). An allele outside A, C, G and T has no counter, and
	 * parsing the missing value throws.
	 */
	public static String cal_hez_quality(String ssaha_snp_line)
	{
		String quality="";
		String[] temp=ssaha_snp_line.split(" ");
		HashMap<String,String> counters=new HashMap<>();
		counters.put("A",temp[7]);  counters.put("a",temp[13]);
		counters.put("C",temp[8]);  counters.put("c",temp[14]);
		counters.put("G",temp[9]);  counters.put("g",temp[15]);
		counters.put("T",temp[10]); counters.put("t",temp[16]);
		String[] alleles=temp[6].split("/");
		double count1=Double.parseDouble(counters.get(alleles[0]))-Double.parseDouble(counters.get(alleles[0].toLowerCase())); 
		double count2=Double.parseDouble(counters.get(alleles[1]))-Double.parseDouble(counters.get(alleles[1].toLowerCase()));
		// A zero on either side scores 0.0, which also keeps the ratio from dividing by zero.
		if(count1==0.0 || count2==0.0)
			quality="0.0";
		else
		{
			double ratio;
			if(count1>count2)
				ratio=count1/count2;
			else
				ratio=count2/count1;
			
			// Between ratios 2 and 10 the score falls linearly: counts 12 and 3 give ratio 4 and
			// quality (10-4)/8 = 0.75.
			if(ratio<=2.0)
				quality="1.0";
			else if(ratio>2.0 && ratio<=10.0)
				quality=Double.toString((10.0-ratio)/8.0);
			else 
				quality="0.0";
		}
		return quality;
	}
	
	/**
	 * Merges several individuals' SNP and block files, matched by array index, into one SNP file,
	 * one quality file and one block file. The sites are the positions called heterozygous in any
	 * individual, sorted as integers. For each individual the SNP file gets two allele rows and
	 * the quality file one quality row, both in site order.
	 */
	public static void prepare_files(String[] snp_files,String[] blocks_files,String snp_file,String quality_file,String block_file)
	{
		try
		{
			int indi_num=snp_files.length;
			// This map is shared across individuals: when several files call the same position,
			// the reference base from the last file read is kept.
			HashMap<String,String> hez_ref=new HashMap<>(); //hez_ref[position,ref_allele]
			HashMap<String,String>[] hez_alleles_quality= new HashMap[indi_num]; //hez_alleles_quality[<position,sequenced_alleles+quality>]
			HashMap<String,String>[] hom_alleles		= new HashMap[indi_num];

			/****************************************
			*Initialization of all hashmaps
			*****************************************/
			for(int i=0;i<indi_num;i++)
			{  
				hez_alleles_quality[i]=new HashMap<>();
				hom_alleles[i]=new HashMap<>();
			}
			
			/****************************************
			*Read the SNP information from input files
			*****************************************/
			for(int i=0;i<indi_num;i++) //for each individual
			{
				BufferedReader br_snp=new BufferedReader(new FileReader(snp_files[i]));
				String line_snp=br_snp.readLine();
				while(line_snp!=null)
				{
					if(line_snp.startsWith("SNP_hez"))
					{
						String clean_line=deleMoreSpaces(line_snp);
						String[] temp=clean_line.split(" ");
						// Field 3 is the position, field 5 the reference base and field 6 the
						// genotype such as A/G.
						hez_ref.put(temp[3],temp[5]);
						String quality=cal_hez_quality(clean_line);
						hez_alleles_quality[i].put(temp[3],temp[6]+" "+quality);						
					}
					else if(line_snp.startsWith("SNP_hom"))
					{
						String clean_line=deleMoreSpaces(line_snp);
						String[] temp=clean_line.split(" ");
						// Homozygous calls are only used at positions that some individual calls
						// heterozygous; other homozygous positions are not written.
						hom_alleles[i].put(temp[3], temp[6]);
					}
					line_snp=br_snp.readLine();	
				}
				br_snp.close();
			}
			BufferedWriter bw_snp=new BufferedWriter(new FileWriter(snp_file));
			BufferedWriter bw_q=new BufferedWriter(new FileWriter(quality_file));
			int snp_num=hez_ref.size(); //the # of hez snps
			// Both files get the same header (individual count, site count, P, then the positions
			// and a row of S) so their columns line up site by site.
			bw_snp.write(indi_num+"\n"+snp_num+"\n"+"P");
			bw_q.write(indi_num+"\n"+snp_num+"\n"+"P");
			
			/****************************************
			*Write the positions of all hez SNPs to snp_file
			*****************************************/
			Set<String> snp_locs_set=hez_ref.keySet();
			int[] snp_locs_array=new int[snp_num];
			int assign_index=0;
			for(Iterator it = snp_locs_set.iterator(); it.hasNext(); ) 
				snp_locs_array[assign_index++]=Integer.parseInt((String)it.next());
			Arrays.sort(snp_locs_array);
			
			for(int i=0;i<snp_num;i++)
			{
				bw_snp.write(" "+snp_locs_array[i]);
				bw_q.write(" "+snp_locs_array[i]);
			}
			bw_snp.write("\n");
			bw_q.write("\n");
			for(int i=0;i<snp_num;i++)
			{
				bw_snp.write("S");
				bw_q.write("S");
			}
			bw_snp.write("\n");
			bw_q.write("\n");
			bw_snp.flush();
			bw_q.flush();
			
			/***************************************************
			*Write each individual's alleles and qualities
			*
			****************************************************/
			for(int ind_index=0;ind_index<indi_num;ind_index++) //for each individual  
			{
				bw_snp.write("#indi"+ind_index+"\n");
				bw_q.write("#indi"+ind_index+"\n");
				String[][] alleles_from_maps=new String[snp_num][2]; //for homozygous and reference sites, both elements are the same
								
				for(int snp_index=0;snp_index<snp_num;snp_index++) //for each snp
				{					
					String key=Integer.toString(snp_locs_array[snp_index]);
					// At each site, a heterozygous call gives its two genotype alleles and its
					// computed quality. Otherwise a homozygous call, or failing that the reference
					// base, fills both allele slots with quality 1.0.
					if(hez_alleles_quality[ind_index].containsKey(key))
					{
						String value=hez_alleles_quality[ind_index].get(key);
						String[] temp=value.split(" ");
						// A genotype such as A/G puts A in the first row and G in the second.
						alleles_from_maps[snp_index]=temp[0].split("/");
						bw_snp.write(alleles_from_maps[snp_index][0]+" ");
						bw_q.write(temp[1]+" ");
					}
					else if(hom_alleles[ind_index].containsKey(key))
					{
						alleles_from_maps[snp_index][0]=hom_alleles[ind_index].get(key);
						alleles_from_maps[snp_index][1]=alleles_from_maps[snp_index][0];
						bw_snp.write(alleles_from_maps[snp_index][0]+" ");
						bw_q.write("1.0 ");
					}
					else 
					{
						alleles_from_maps[snp_index][0]=hez_ref.get(key);
						alleles_from_maps[snp_index][1]=alleles_from_maps[snp_index][0];
						bw_snp.write(alleles_from_maps[snp_index][0]+" ");
						bw_q.write("1.0 ");//assume the ref allele is of quality 1.0
					}
				}
				bw_snp.write("\n");
				bw_q.write("\n");
				
				// The second allele row completes this individual; the quality file gets no
				// matching second row.
				for(int snp_index=0;snp_index<snp_num;snp_index++) //for each snp
					bw_snp.write(alleles_from_maps[snp_index][1]+" ");
				bw_snp.write("\n");
				
				bw_snp.flush();
				bw_q.flush();
			}
			
			/***************************************************
			*Copy each individual's blocks file into block_file
			*
			****************************************************/
			BufferedWriter bw_block=new BufferedWriter(new FileWriter(block_file));
			// Each blocks file is copied unchanged under its #indi header. blocks_files needs at
			// least as many entries as snp_files.
			for(int i=0;i<indi_num;i++)
			{
				BufferedReader br_block=new BufferedReader(new FileReader(blocks_files[i]));
				bw_block.write("#indi"+i+"\n");
				String line_block=br_block.readLine();
				while(null!=line_block)
				{
					bw_block.write(line_block+"\n");
					line_block=br_block.readLine();
				}
				bw_block.flush();
				br_block.close();
			}
			bw_snp.close();
			bw_q.close();
			bw_block.close();
			
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
