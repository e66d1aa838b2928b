package com.philips.lighting.model;

/**
 * The getters and setters cross the fields: getIdentifier and setIdentifier use name, and getName
 * and setName use identifier.
 */
public class PHBridgeResource {

	private String identifier;
	private String name;

	public PHBridgeResource(String identifier, String name) {
		this.identifier = identifier;
		this.name = name;
	}

	public String getIdentifier() {
		return this.name;
	}

	public String getName() {
		return this.identifier;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// Exact class match, so instances of different subclasses are never equal even with the
		// same fields.
		if (this.getClass() != obj.getClass()) {
			return false;
		}

		PHBridgeResource other = (PHBridgeResource) obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (name.equals(other.name) == false) {
			return false;
		}
		if (identifier == null) {
			if (other.identifier != null) {
				return false;
			}
		} else if (identifier.equals(other.identifier) == false) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same two fields that equals compares, keeping equal objects at equal hash
		// codes.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());

		return result;
	}

	/**
	 * Writes the name field, which getIdentifier reads back.
	 */
	public void setIdentifier(String string) {
		this.name=string;		
	}

	/**
	 * Writes the identifier field, which getName reads back.
	 */
	public void setName(String string) {
		this.identifier=string;
	}

}
