/*
 * Decides whether incoming or outgoing messages match filter rules taken from the session's
 * FilterIn and FilterOut settings. The constructor parses each setting once into rule arrays,
 * using the shared IMIX.1.0 dictionary to look up each tag's Java type. filterIn and filterOut
 * then test a raw message string against those rules. A message matches when any rule matches, and
 * a rule matches only when all of its conditions hold. If a setting is absent, parses to no rules,
 * or the dictionary fails to load, the matching method returns false for every message.
 */
package imix.internal.msg;

import imix.ConfigError;
import imix.DataDictionary;
import imix.FieldType;
import imix.Message;
import imix.internal.IMIXLog;
import imix.internal.cfg.SessionInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 如果在配置文件中配置了输入输出过滤规则<br/>
 * 就要实现消息的过滤功能
 */
public class MessageFilter {
	/**
	 * These flags let filterIn skip rendering the message, and both methods skip looping, when no
	 * rule was parsed.
	 */
	private boolean bFilterIn=false;
	/**
	 * Each array holds four slots per condition: operator, Java type name, tag, value.
	 * LinkedHashSet keeps configuration order. Arrays compare by identity, so two identical rules
	 * are both kept.
	 */
	private Set<String[]> filterIn=new LinkedHashSet<String[]>();//存放输入过滤规则的容器
	private boolean bFilterOut=false;
	private Set<String[]> filterOut=new LinkedHashSet<String[]>();//存放输出过滤规则的容器
	IMIXLog log;
	public MessageFilter(SessionInfo sessionInfo,IMIXLog log) {
		this.log=log;
		if (sessionInfo.getValue("FilterIn")!=null) {
			log.info("FILTER_IN:"+sessionInfo.getValue("FilterIn"));
			filterIn=getFilter(sessionInfo.getValue("FilterIn"));
			if(filterIn.size()>0)
				bFilterIn=true;
		}
		if (sessionInfo.getValue("FilterOut")!=null) {
			log.info("FILTER_OUT:"+sessionInfo.getValue("FilterOut"));
			filterOut=getFilter(sessionInfo.getValue("FilterOut"));
			if(filterOut.size()>0)
				bFilterOut=true;
		}
	}

	public boolean filterIn(Message message){
		if (bFilterIn) {
			// Rules are matched against the rendered string, so field order and separators are
			// whatever Message.toString produces.
			String msgStr= message.toString();
			for (String[] filter : filterIn) {
				if (filterMessage(msgStr,filter)) {
					log.info("Filter In Msg:"+msgStr);
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Receives an already rendered string, unlike filterIn.
	 */
	public boolean filterOut(String msgStr){
		if (bFilterOut) {
			for (String[] filter : filterOut) {
				if (filterMessage(msgStr,filter)) {
					log.info("Filter Out Msg:"+msgStr);
					return true;
				}
			}
		}
		return false;
	}
	/** 
	 * 根据配置文件的内容，解析配置的过滤规则转换成数组
	 * @param sessionFilter 过滤规则
	 * @return 解析后的过滤规则的容器
	 */
	private Set<String[]> getFilter(String sessionFilter){
		Set<String[]> filterSet=new LinkedHashSet<String[]>();
		/**
		 * 		Look Up DD In String
		 */
		String BEGIN_STRING = "IMIX.1.0";
		DataDictionary dataDictionary;
		try {
			dataDictionary = MessageConverter.getDataDictionary(BEGIN_STRING);
		} catch (ConfigError e) {
			log.warn("MessageFilter: No DataDictionary: ",e);
			return filterSet;
		}
		/**
		 *    Pick up the IN(OUT) Message's Filter
		 */
		String[] inLists=sessionFilter.split(";");
		for (String inList : inLists) {
			String[] condition=inList.split(",");
			String[] filter = new String[condition.length*4];
			boolean bEffective=true;
			for (int i = 0; i < condition.length; i++) {
				String tag;
				String[] field;
				// Operators are tested in this order, so a condition containing '=' is treated as
				// equality even if it also contains '>' or '<'. A condition with none of the four
				// operators drops the whole rule.
				if(condition[i].contains("=")){
					field=condition[i].split("=");
					filter[i*4]="=";
				}
				else if(condition[i].contains(">")){
					field=condition[i].split(">");
					filter[i*4]=">";
				}
				else if(condition[i].contains("<")){
					field=condition[i].split("<");
					filter[i*4]="<";
				}
				else if(condition[i].contains("*")){
					field=condition[i].split("\\*");
					filter[i*4]="*";
				}
				else{
					bEffective=false;
					log.warn("FILTER Role is Incorrect, Ignore this Role!");
					break;
				}
				// A non-numeric tag throws NumberFormatException, which discards the whole rule,
				// not just this condition.
				tag=field[0].trim();
				try {
					// Get Field Type Name
					FieldType fieldType = dataDictionary.getFieldTypeEnum(Integer.parseInt(tag));
					/*filter:
					[ INDEX:0,4,8 ]=[ "=",">","<","*" ]
					[ INDEX:1,5,9 ]=Field Type Name
					[ INDEX:2,6,10 ]=Field Tag
					[ INDEX:3,7,11 ]=Field Value
					*/
					 filter[i*4+1] = fieldType.getJavaType().getSimpleName();
					 // The stored type name decides how filterMessage compares. Date uses
					 // timestamp parsing, '*' requires String, and any other type with '>' or '<'
					 // is compared as a number.
					 filter[i*4+2] = tag;
					 filter[i*4+3] = field[1].trim();
				} catch (NumberFormatException e) {
					log.warn("MessageFilter: Config's Field Tag FormatException, Ignore this Role: ",e);
					bEffective=false;
					break;
				}
			}// for: ConditionList(Condition,Condition,...)
			// A rule is added only when every one of its conditions parsed.
			if (bEffective) {
				filterSet.add(filter);
			}
		}// for: All IN(OUT) Message's Conditions
		return filterSet;
	}
	/** 
	 * 用过滤规则过滤消息
	 * @param msgStr 输入输出的消息
	 * @param filter 过滤规则，消息需满足其中的所有条件
	 * @return true：消息符合过滤规则
	 * @return false：消息不符合过滤规则
	 */
	private boolean filterMessage(String msgStr,String[] filter){
		// Steps through the flat array four slots at a time and returns false at the first
		// condition that fails.
		int length = filter.length;
		for(int i = 0; i < length; i+=4){
			if (filter[i].equals("=")) {
				// Wrapping in SOH gives an exact whole-field match, so "35=D" does not match
				// "135=D" or "35=DX". The message's first field has an SOH put before it here.
				StringBuffer sb = new StringBuffer("\001"); // SOH
				sb.append(filter[i+2]).append("=").append(filter[i+3]).append("\001");
				if(!("\001" + msgStr).contains(sb.toString()))
					return false;
			}
			else if(filter[i].equals(">") || filter[i].equals("<") ){
				String fieldValue=getFieldValue(msgStr, filter[i+2]);
				// A field missing from the message fails the comparison.
				if (fieldValue==null) {
					return false;
				}
				if (filter[i+1].equals("Date")) {//是时间
					try {
						Date date;
						Date ruleDate;
						// Fractional seconds after '.' are dropped from both values. The rule's
						// length then picks the format: 17 characters means full date-time, 8 with
						// a colon means time of day, and 8 without a colon means a date.
						String ruleTime=filter[i+3].split("\\.")[0];
						String fieldTime=fieldValue.split("\\.")[0];
						if (ruleTime.length()==17) {//是完整的日期
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
							ruleDate = dateFormat.parse(ruleTime);
							if (fieldTime.length()==17) {
								date = dateFormat.parse(fieldTime);
							}
							else {
								return false;
							}
						}
						else if(ruleTime.length()==8){ 
							//是日期或时间
							if (ruleTime.contains(":")) {
								//是时间
								SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
								ruleDate = dateFormat.parse(ruleTime);
								if (fieldTime.length()>=8&&fieldTime.contains(":")) {
									// Uses the field's last eight characters, so a full date-time
									// field is compared on its time of day only.
									date = dateFormat.parse(fieldTime.substring(fieldTime.length()-8));
								}
								else {
									return false;
								}
							}
							else{
								//是日期
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
								ruleDate = dateFormat.parse(ruleTime);
								if (fieldTime.length()>=8) {
									// Uses only the first eight characters of the field, which is
									// the date part.
									date = dateFormat.parse(fieldTime.substring(0, 8));
								}
								else {
									return false;
								}
							}
						}
						else {
							return false;
						}
						// The comparison is strict: a field equal to the rule value fails both '<'
						// and '>'.
						if ((date.before(ruleDate)&&filter[i].equals("<"))||(date.after(ruleDate)&&filter[i].equals(">"))) {
							//true
						}
						else{
							return false;
						}
					} catch (ParseException e) {
						log.warn("MessageFilter: Config's Time FormatException: ",e);
						return false;
					}
				}
				else {
					try {
						// Both values are parsed as double. If either is not numeric, the catch
						// below makes the condition fail.
						double field=Double.parseDouble(fieldValue);
						double ruleNumber=Double.parseDouble(filter[i+3]);
						// For '>' the field must exceed the rule value: 150 against 100 passes,
						// while 100 fails. The next check requires the field to be below the rule
						// value for '<'.
						if (!(field<=ruleNumber)||!filter[i].equals(">")) {
							//true
						}
						else{
							return false;
						}
						if (!(field>=ruleNumber)||!filter[i].equals("<")) {
							//true
						}
						else{
							return false;
						}
					} catch (NumberFormatException e) {
						log.warn("MessageFilter's Config Exception or String can't use '>' and '<'.");
						return false;
					}
				}
			}
			else if(filter[i].equals("*")){
				String field,ruleValue;
				// Substring matching applies only to String-typed tags; for any other type the
				// condition fails.
				if (!filter[i+1].equals("String")) {
					return false;
				}
				field=getFieldValue(msgStr, filter[i+2]);
				ruleValue=filter[i+3];
				if (field==null) {
					return false;
				}
				// This is containment, not equality: rule value abc matches field value xabcx.
				if (!field.contains(ruleValue)) {
					return false;
				}
			}
		}
		return true;
	}
	/** 
	 * 返回消息中域的值
	 * @param messageString 消息串
	 * @param fieldTag 要找的值的域
	 * @return 返回域的值
	 */
	private static String getFieldValue(String messageString, String fieldTag) {
		int offSet;
		int fieldTagStart;
		
		// Tag 8 is searched without a leading SOH because it opens the message. Other tags need
		// the SOH so that 35 does not match inside 135.
		if (fieldTag.equals("8"))
		{
			offSet = messageString.indexOf(fieldTag + "=");
			fieldTagStart = offSet;
		}
		else
		{
			offSet = messageString.indexOf("\001" + fieldTag + "=");
			fieldTagStart = offSet + 1;
		}
		
		if (offSet == -1)
		{
			return null;
		}
		
		// Example: in ... SOH 35=D SOH, offSet points at the SOH and fieldTagStart one past it.
		// The value then starts after "35=", giving D.
		int fieldValueStart = fieldTagStart + fieldTag.length() + 1;
		int fieldValueEnd = fieldValueStart;
		do {
			if (messageString.charAt(fieldValueEnd) == '\001') {
				return messageString.substring(fieldValueStart, fieldValueEnd);
			}
			fieldValueEnd++;
		} while (fieldValueEnd < messageString.length());
		
		// Reached when the value has no closing SOH.
		return null;
	}
}
