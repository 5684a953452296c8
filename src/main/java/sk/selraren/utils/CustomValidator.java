/*
 * Regex checks for the fields of OrderDialog's form; each method needs the whole string to match
 * and throws NullPointerException on null.
 */
package sk.selraren.utils;

public class CustomValidator {
	
	public boolean validatePhoneNumber(String phone) {
		return phone.matches("^[\\d,\\-\\s\\+]{8,20}$");
	}
	
	public boolean validateAdultsCount(String count) {
		return count.matches("^\\d+$");
	}
	
	public boolean validateChildrenAges(String ages) {
		return ages.matches("^[\\d,\\s]*$");
	}
	
	public boolean validateName(String name) {
		return name.matches("^[\\w,\\s]{6,}");
	}

}
