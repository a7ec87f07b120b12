/*
 * Holds one contact's details as a Hashtable from small boxed int keys to strings, where key -2
 * holds the owning ContactRoster and key -1 a label. The chainable setters write numbered fields
 * through setField, which drops null or empty values, so none of these setters can clear a field
 * once it is set. buildEntry turns the fields into a single list Layer, and buildRecord turns them
 * into a full LayerTree screen. Both choose their layout by whether the owning roster is a
 * ProtocolSession, and they read different field numbers in each case.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ContactRecord extends Hashtable {
	public ContactRecord(SyncEntry record) {
		super();
		// Key -2 lies outside the field numbers the setters use, so the owning roster cannot be
		// overwritten by a field; getEntity reads it back.
		put(ResourceKey.boxSmallInt(-2), record.store);
		setField(0, record.name);
		// A Unit stores contactAddress in field 3. Any other record is cast to Widget and its code is
		// stored in field 60.
		if(record instanceof Unit)
			setField(3, ((Unit)record).contactAddress);
		else
			setCodeValue(Utility.toInt((Object)((Widget)record).contactNumber));
	}

	/**
	 * A record made here has no key -2, so getEntity returns null and both buildEntry and
	 * buildRecord take their non-ProtocolSession branch.
	 */
	public ContactRecord() {
		super();
	}

	private ContactRecord(ContactRoster store) {
		super();
		put(ResourceKey.boxSmallInt(-2), store);
	}

	public static final ContactRecord forEntity(ContactRoster store) {
		return new ContactRecord(store);
	}

	/**
	 * Builds the same record as forEntity, with no fields, and takes no values from any other
	 * record.
	 */
	public static final ContactRecord forEntityCopy(ContactRoster store) {
		return new ContactRecord(store);
	}

	public final ContactRoster getEntity() {
		return (ContactRoster)get(ResourceKey.boxSmallInt(-2));
	}

	/**
	 * Returns null for a field never set, since setField skips empty values and Hashtable.get
	 * gives null for an absent key.
	 */
	public final String getFieldValue(int field) {
		return (String)get(ResourceKey.boxSmallInt(field));
	}

	public final ContactRecord setLabel(String str) {
		return setField(-1, str);
	}

	/**
	 * Stores only non-empty values and returns this so that calls can chain; for example,
	 * setFirstName("") leaves any earlier field 0 in place.
	 */
	private final ContactRecord setField(int field, String value) {
		if(Utility.isNotEmpty(value))
			put(ResourceKey.boxSmallInt(field), value);

		return this;
	}

	public final ContactRecord setFirstName(String str) {
		return setField(0, str);
	}

	public final ContactRecord setLastName(String str) {
		return setField(1, str);
	}

	public final ContactRecord setMiddleName(String str) {
		return setField(2, str);
	}

	public final ContactRecord setPrefix(String str) {
		return setField(3, str);
	}

	/**
	 * Writes the same field 4 as setFemale and setTitleByCode, so whichever of these runs last
	 * decides the value.
	 */
	public final ContactRecord setMale() {
		return setField(4, SlotStore.getStr(315));
	}

	public final ContactRecord setFemale() {
		return setField(4, SlotStore.getStr(316));
	}

	public final ContactRecord setPhoneticFirst(String str) {
		return setField(6, str);
	}

	public final ContactRecord setPhoneticLast(String str) {
		return setField(9, str);
	}

	public final ContactRecord setPhoneticOrg(String str) {
		return setField(10, str);
	}

	public final ContactRecord setCity(String str) {
		return setField(32, str);
	}

	public final ContactRecord setState(String str) {
		return setField(33, str);
	}

	public final ContactRecord setZip(String str) {
		return setField(34, str);
	}

	public final ContactRecord setCountry(String str) {
		return setField(35, str);
	}

	public final ContactRecord setPhone(String str) {
		return setField(36, str);
	}

	public final ContactRecord setEmail(String str) {
		return setField(37, str);
	}

	public final ContactRecord setWebsite(String str) {
		return setField(8, str);
	}

	public final ContactRecord setOrdinal(int ordinal) {
		int ordinalDigit = ordinal % 10;
		String ordinalStr;
		// Values of 0 or less, and of 100 or more, get string 320 with no number; any other value
		// is followed by one of three suffix strings. For example, 12 falls in 5..20 and takes
		// 317, 21 ends in 1 and takes 318, 23 ends in 3 and takes 319, and 25 or 30 fall through
		// to 317. The first test catches negatives before the % result is used.
		if(ordinal <= 0 || ordinal >= 100)
			ordinalStr = SlotStore.getStr(320);
		else if(ordinal >= 5 && ordinal <= 20)
			ordinalStr = new StringBuffer().append(ordinal).append(SlotStore.getStr(317)).toString();
		else if(ordinalDigit == 1)
			ordinalStr = new StringBuffer().append(ordinal).append(SlotStore.getStr(318)).toString();
		else if(ordinalDigit >= 2 && ordinalDigit <= 4)
			ordinalStr = new StringBuffer().append(ordinal).append(SlotStore.getStr(319)).toString();
		else
			ordinalStr = new StringBuffer().append(ordinal).append(SlotStore.getStr(317)).toString();

		return setField(5, ordinalStr);
	}

	public final ContactRecord setTitleByCode(int code) {
		// Code 1 maps to setFemale and code 2 to setMale; any other code writes string 314 to
		// field 4.
		if(code == 1)
			return setFemale();

		if(code == 2)
			return setMale();

		return setField(4, SlotStore.getStr(314));
	}

	public final ContactRecord setMonth(String str) {
		int index;
		// A zero result leaves field 7 untouched. A non-zero result is used directly as the index
		// into the list split from string 723, so it must lie within that list's size.
		if((index = Utility.parseBounded(str, 1, 12, 0)) != 0) {
			Vector months = Utility.split(SlotStore.getStr(723));
			setField(7, (String)months.elementAt(index));
			ResourceManager.recycleVector(months);
		}

		return this;
	}

	public final ContactRecord setCompany(String str) {
		return setField(50, str);
	}

	public final ContactRecord setJobTitle(String str) {
		return setField(51, str);
	}

	public final ContactRecord setNickname(String str) {
		return setField(52, str);
	}

	public final ContactRecord setUrl(String str) {
		return setField(53, str);
	}

	/**
	 * Shares field 60 with setAddress. buildRecord shows this field under label 743, buildEntry
	 * formats it as its row text, and getPrimaryName falls back to it.
	 */
	public final ContactRecord setCodeValue(int field) {
		return setField(60, Integer.toString(field));
	}

	public final ContactRecord setAddress(String str) {
		return setField(60, str);
	}

	/**
	 * Field 61 picks the row kind in buildEntry: "0" gives 255, "1" gives 256, and any other value
	 * gives 263.
	 */
	public final ContactRecord setTypeValue(int field) {
		return setField(61, Integer.toString(field));
	}

	/**
	 * Missing fields read as string 1201 instead of null, so callers can append the result
	 * directly; getFieldValue on its own still returns null.
	 */
	private final String getOrDefault(int field) {
		String fieldVal;
		if(null != (fieldVal = getFieldValue(field)))
			return fieldVal;

		return SlotStore.getStr(1201);
	}

	public final String getDisplayName() {
		return getOrDefault(3);
	}

	/**
	 * Falls back to field 60 only when the trimmed field 0, or its default, is empty; the result
	 * is null if field 60 was never set.
	 */
	public final String getPrimaryName() {
		String fullName = null;
		if((fullName = Utility.trim(getOrDefault(0))).length() > 0)
			return fullName;

		return getFieldValue(60);
	}

	/**
	 * Joins field 2, a space and field 1, each defaulted through getOrDefault, then trims the
	 * result; for example, fields 2 "Ann" and 1 "Lee" give "Ann Lee". If that is empty, it returns
	 * the raw field 0, and failing that, field 3 or its default.
	 */
	public final String getFullName() {
		String fullName = null;
		if((fullName = Utility.trim(new StringBuffer().append(Utility.trim(getOrDefault(2))).append(' ').append(Utility.trim(getOrDefault(1))).toString())).length() > 0)
			return fullName;

		String fieldVal;
		if(null != (fieldVal = getFieldValue(0)))
			return fieldVal;

		return getOrDefault(3);
	}

	public final Layer buildEntry() {
		ContactRoster collection = getEntity();
		Layer entry = null;
		if(collection instanceof ProtocolSession) {
			// The kind comes from resolveCode, given field 10 bounded to 0..4 and the field 12
			// text; the row shows field 0 followed by ", ", then field 3.
			entry = Layer.create().setKind(GameEngine.resolveCode(Utility.parseBounded(getFieldValue(10), 0, 4, 0), getFieldValue(12)))
				.appendText(new StringBuffer().append(getOrDefault(0)).append(',').append(' ').toString(), 1, 0)
				.setText(getFieldValue(3));
			// The payload lets a selection find its record again: SyncUtil.getRecordCount copies
			// the selected layer's payload into SlotStore's current value.
			entry.payload = this;
			return entry;
		}

		int valueType;
		// For example, after setTypeValue(1) field 61 holds "1", so the kind is 256; the row text
		// is field 60 passed through Utility.format.
		entry =
			Layer.create().setKind((valueType =
						Utility.toInt((Object)getFieldValue(61))) ==
					0 ? 255 :
					valueType == 1 ?
					256 :
					263)
			.setText(Utility.format(getFieldValue(60)))
			.appendText(new StringBuffer().append(getOrDefault(0)).append(',').append(' ').toString(), 1, 0)
			.setText(new StringBuffer().append(getOrDefault(1)).append(' ').append(getOrDefault(2)).toString());
		entry.payload = this;
		return entry;
	}

	public final LayerTree buildRecord(int baseKind) {
		ContactRoster collection = getEntity();
		LayerTree outFile = Factory.createScreen(baseKind);
		String fieldLabel;
		String fieldText;
		String extraField;

		// Each element of this split list labels the field with the same index. The
		// ProtocolSession loop is bounded by the list size, while the other branch reads indices 0
		// to 4 and relies on its catch if the list is shorter.
		Vector postfixes = Utility.split(SlotStore.getStr(308));
		int cnt = postfixes.size();
		if(collection instanceof ProtocolSession) {
			// Field 3 is the key used to look up a Unit in the owning roster; a null result
			// suppresses every row normally built after the loop.
			Unit classifierData = (Unit)collection.getContact(getFieldValue(3));

			for(int fieldIndex = 0; fieldIndex < cnt; fieldIndex++)
				try {
					fieldLabel = ResourceManager.releaseBuffer(Utility.capitalize(ResourceManager.obtainBuffer().append(postfixes.elementAt(fieldIndex))));
					// Null fields produce no row, and any exception inside one iteration drops
					// only that field.
					if(null != (fieldText = getFieldValue(fieldIndex)))
						if(fieldIndex == 6)
							// stored as yyyy-mm-dd, shown as dd/mm/yyyy
							outFile.putEntry(fieldLabel, ResourceManager.releaseBuffer(ResourceManager.obtainBuffer().append(fieldText.substring(8, 10)).append('/').append(fieldText.substring(5, 7)).append('/').append(fieldText.substring(0, 4))));
						else if(fieldIndex == 10) {
							// Field 10 produces one combined row with field 13 as its text and
							// then ends the loop, so fields after 10 are shown only when field 10
							// is null. The kind comes from the Unit's access flags when a Unit was
							// found, and otherwise from resolveCode on fields 10 and 12.
							outFile.add(Layer.createText().appendText(fieldLabel, 0, 6).setKind(classifierData == null ? GameEngine.resolveCode(Utility.parseBounded(fieldText, 0, 4, 0), Utility.orEmpty(getFieldValue(12))) : classifierData.getAccessFlags()).setText(Utility.orEmpty(getFieldValue(13))));
							break;
						} else
							outFile.putEntry(fieldLabel, fieldIndex == 9 ? Utility.toDisplay(Utility.parse(fieldText)) : fieldText);
				} catch(Throwable ex) {}

			if(classifierData != null) {
				fieldText = Utility.orEmpty(classifierData.label);
				// Each recognized code in the Unit's label maps to its own display string, 1066 to
				// 1072, and 1065 marks that none matched.
				int int1 = SlotStore.codeIs(fieldText, 1059) ? 1067
					: SlotStore.codeIs(fieldText, 1058) ? 1066
					: SlotStore.codeIs(fieldText, 1061) ? 1068
					: SlotStore.codeIs(fieldText, 1060) ? 1069
					: SlotStore.codeIs(fieldText, 1062) ? 1070
					: SlotStore.codeIs(fieldText, 1063) ? 1071
					: SlotStore.codeIs(fieldText, 1064) ? 1072 : 1065;
				StringBuffer genreText = ResourceManager.obtainBuffer();
				// When no code matched, the text is cut from the label between offset start+8 and
				// the next double quote found from start+9 onward; if either search fails, nothing
				// is added.
				if(int1 == 1065) {
					int start;
					int end;
					if((start = SlotStore.indexOfLong(fieldText, 2467256188365532259L)) >= 0 && (end = fieldText.indexOf('"', start + 9)) >= 0)
						genreText.append(fieldText.substring(start + 8, end));
				} else
					genreText.append(SlotStore.getStr(int1));

				int start;
				int end;
				// Marker 1073 adds string 1075 followed by the quoted text from start+10. Only
				// when that marker is found is marker 1074 checked, which adds a dot and its own
				// quoted text.
				if((start = SlotStore.indexOfStr(fieldText, 1073)) >= 0 && (end = fieldText.indexOf('"', start + 11)) >= 0) {
					genreText.append(SlotStore.getStr(1075)).append(fieldText.substring(start + 10, end));
					int subStart;
					int subEnd;
					if((subStart = SlotStore.indexOfStr(fieldText, 1074)) >= 0 && (subEnd = fieldText.indexOf('"', subStart + 9)) >= 0)
						genreText.append('.').append(fieldText.substring(subStart + 8, subEnd));
				}

				String audioFilePath;
				// An empty result adds no row.
				if(Utility.isNotEmpty(audioFilePath = ResourceManager.releaseBuffer(genreText))) {
					Layer smartdialEntry =
						Layer.createText().appendText(SlotStore.getStr(313), 0, 6);

					String taskQualifier;
					int kind;
					// The kind follows the same codes as the chain above but with fewer results:
					// 1058 gives 317; 1059, 1061 and 1062 give 318; 1060 gives 319; 1063 and 1064
					// give 320. No match, or a null label, gives -1.
					if((taskQualifier = classifierData.label) != null) {
						if(SlotStore.codeIs(taskQualifier, 1059))
							kind = 318;
						else if(SlotStore.codeIs(taskQualifier, 1058))
							kind = 317;
						else if(SlotStore.codeIs(taskQualifier, 1061))
							kind = 318;
						else if(SlotStore.codeIs(taskQualifier, 1060))
							kind = 319;
						else if(SlotStore.codeIs(taskQualifier, 1062))
							kind = 318;
						else if(SlotStore.codeIs(taskQualifier, 1063))
							kind = 320;
						else if(SlotStore.codeIs(taskQualifier, 1064))
							kind = 320;
						else
							kind = -1;
					} else
						kind = -1;

					outFile.add(smartdialEntry.setKind(kind).setText(audioFilePath));
				}

				// Each remaining Unit value gets its own labelled row, but only when it is
				// non-empty.
				if(Utility.isNotEmpty(audioFilePath = classifierData.scriptName)) {
					outFile.add(Layer.createText().appendText(SlotStore.getStr(321), 0, 6).setKind(242).setText(audioFilePath));
				}

				if(Utility.isNotEmpty(audioFilePath = classifierData.tag)) {
					outFile.add(Layer.createText().appendText(SlotStore.getStr(322), 0, 6).setKind(2).setText(audioFilePath));
				}

				if(Utility.isNotEmpty(audioFilePath = classifierData.getSessionName())) {
					outFile.add(Layer.createText().appendText(SlotStore.getStr(323), 0, 6).setKind(326).setText(audioFilePath));
				}
			}
		} else {
			// Non-ProtocolSession records show field 60 first, then fields 0 to 4 under the split
			// labels, then fields 5, 32, 37 and 36 under fixed labels.
			if(null != (extraField = getFieldValue(60)))
				outFile.putEntry(Utility.format(SlotStore.getStr(743)), extraField);

			for(int fieldIndex = 0; fieldIndex < 5; fieldIndex++)
				try {
					if(null != (fieldLabel = getFieldValue(fieldIndex)))
						outFile.putEntry(ResourceManager.releaseBuffer(Utility.capitalize(ResourceManager.obtainBuffer().append(postfixes.elementAt(fieldIndex)))), fieldLabel);
				} catch(Throwable ex) {}

			if(null != (fieldLabel = getFieldValue(5)))
				outFile.putEntry(SlotStore.getStr(311), fieldLabel);

			if(null != (extraField = getFieldValue(32)))
				outFile.putEntry(SlotStore.getStr(309), extraField);

			if(null != (extraField = getFieldValue(37)))
				outFile.putEntry(SlotStore.getStr(310), extraField);

			if(null != (extraField = getFieldValue(36)))
				outFile.putEntry(SlotStore.getStr(312), extraField);
		}

		// Reached from both branches, including after the loop has ended early at field 10.
		ResourceManager.recycleVector(postfixes);
		return outFile;
	}

	/**
	 * These three setters share fields with later ones: 12 with setTitle, 13 with setStatusCode,
	 * and 11 with setSuffix.
	 */
	public final void setPhoneticFirstValue(String str) {
		setField(12, str);
	}

	public final void setPhoneticLastValue(String str) {
		setField(13, str);
	}

	public final void setPhoneticOrgValue(String str) {
		setField(11, str);
	}

	// Setters whose field number is not visible in the code (callers: BaseNode.executeOp for the
	// protocol-B info record, ImageCanvas.readItems for search results). The numbers fit what
	// buildRecord and buildEntry read: 0 the name of a result row, 2 and 1 getFullName, 5 the age,
	// 12 and 13 the status key and text of the status row, 51 the domain readItems joins to 50.
	public final ContactRecord setSuffix(String str) {
		return setField(11, str);
	}

	public final ContactRecord setTitle(String str) {
		return setField(12, str);
	}

	public final ContactRecord setDepartment(String str) {
		return setField(51, str);
	}

	public final ContactRecord setLocation(String str) {
		return setField(32, str);
	}

	/**
	 * buildRecord reads field 6 by fixed offsets, so a value shorter than ten characters throws
	 * there and its row is dropped.
	 */
	public final ContactRecord setBirthday(String str) {
		return setField(6, str);
	}

	public final ContactRecord setAbout(String str) {
		return setField(8, str);
	}

	/**
	 * Writes field 0, the same field setFirstName writes and the SyncEntry constructor fills from
	 * the entry's name.
	 */
	public final ContactRecord setTypeCode(String str) {
		return setField(0, str);
	}

	public final ContactRecord setSubtypeCode(String str) {
		return setField(2, str);
	}

	public final ContactRecord setStatusCode(String str) {
		return setField(13, str);
	}

	public final ContactRecord setNote(String str) {
		return setField(5, str);
	}

	public final ContactRecord setCategory(String str) {
		return setField(1, str);
	}
}
