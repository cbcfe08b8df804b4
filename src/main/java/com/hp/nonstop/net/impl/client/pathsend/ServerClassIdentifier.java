/*
 * Checks and holds the names that locate a Pathsend server class: either a domain, or an optional
 * node plus a pathmon, always with a server class name. Each constructor runs private setters that
 * strip a leading '%' or '$', enforce a maximum length, require a leading letter and accept only
 * letters, digits, '-' and '_'; any other input throws IllegalArgumentException.
 * getQualifiedPmonName rebuilds the prefixed pathmon form from the stored parts, and a domain
 * takes precedence when one is set. After construction the only mutable setting is the transaction
 * propagation flag, which defaults to true.
 */
package com.hp.nonstop.net.impl.client.pathsend;

public class ServerClassIdentifier {
  @Override
  public String toString() {
    // Unset parts print as empty strings; for example, domain "SALES" with class "ORDERS" gives
    // "SERVERCLASS_IDENTIFIER::DOMAIN:SALES:NODE::PMON::SERVERCLASS_NAME:ORDERS".
    StringBuffer buff = new StringBuffer();
    
    buff.append("SERVERCLASS_IDENTIFIER:");

    buff.append(":DOMAIN:").append((domainName != null) ? domainName : "");

    buff.append(":NODE:").append((node != null) ? node : "");

    buff.append(":PMON:").append((pmonName != null) ? pmonName : "");

    buff.append(":SERVERCLASS_NAME:").append(
        (serverclassName != null) ? serverclassName : "");
    
    return buff.toString();  
  }

  /**
   * Domain form: node and pmonName stay null, so getQualifiedPmonName returns "%" followed by the
   * domain.
   */
  public ServerClassIdentifier(String domainName, String serverclassName) throws IllegalArgumentException {
    
    setDomainName(domainName);
    
    setServerclassName(serverclassName);
  }
  
  /**
   * Node form: node may be null, which setNode accepts, but the pathmon and server class names are
   * required.
   */
  public ServerClassIdentifier(String node, String pmonName, String serverclassName) throws IllegalArgumentException {
    
    setNode(node);
    
    setPmonName(pmonName);

    setServerclassName(serverclassName);
  }
  
  /**
   * A null node is accepted silently and leaves node null; unlike the other setters, no prefix is
   * stripped.
   */
  private void setNode(String node) throws IllegalArgumentException{
    if(node != null){
      if(node.length() > 7 )
        throw new IllegalArgumentException("Length of the node name should not be greater than 7.");
      
      char nodeZeroChar = node.charAt(0);
      if(!Character.isLetter(nodeZeroChar))
        throw new IllegalArgumentException("The first character of node name should be an alphabet.");
        
      if (!isValidString(node))
            throw new IllegalArgumentException(
                "Node name should be alphanumeric characters only");
      
      this.node = node;
    }
  }
  
  private void setPmonName(String pmonName) throws IllegalArgumentException{
    if(pmonName!= null ){
    // The '$' is removed before the length check, so "$ABCDE" passes as the five-character
    // "ABCDE".
    if(pmonName.charAt(0) == '$')
    pmonName = pmonName.substring(1);
    
    if(pmonName.length() > 5 )
      throw new IllegalArgumentException("Length of the pathmon name should not be greater than 5 characters.");
    
    char zeroChar = pmonName.charAt(0);
    if(!Character.isLetter(zeroChar))
      throw new IllegalArgumentException("The first character of pathmon name should be an alphabet.");
      
    if (!isValidString(pmonName))
        throw new IllegalArgumentException(
            "Pathmon name should be alphanumeric characters only.");
      
    this.pmonName = pmonName;
    }
    
    else
      throw new IllegalArgumentException("Pathmon name can't be null.");
  }
  
  private void setDomainName(String domainName)throws IllegalArgumentException{
    
    if(domainName!= null){
    // The '%' is removed before the length check, so a prefixed domain may be 29 characters in
    // total.
    if(domainName.charAt(0) == '%')
    domainName = domainName.substring(1);
    
    if(domainName.length() > 28 )
      throw new IllegalArgumentException("Length of the domain name should not be greater than 28 characters.");
    
    char zeroChar = domainName.charAt(0);
    if(!Character.isLetter(zeroChar))
      throw new IllegalArgumentException("The first character of domain name should be an alphabet.");
      
    if (!isValidString(domainName))
        throw new IllegalArgumentException(
            "Domain name should be alphanumeric characters only.");
    this.domainName = domainName;
    }
    
    else
      throw new IllegalArgumentException("Domain name can't be null.");
    
  }
  
  private void setServerclassName(String serverclassName)throws IllegalArgumentException{
    if(serverclassName != null){
      if(serverclassName.length() > 32 )
        throw new IllegalArgumentException("Length of the Serverclass name should not be greater than 32 characters.");
      
      char zeroChar = serverclassName.charAt(0);
      if(!Character.isLetter(zeroChar))
        throw new IllegalArgumentException("The first character of serverclass name should be an alphabet.");
      
      if (!isValidString(serverclassName))
        throw new IllegalArgumentException(
            "Serverclass name should be alphanumeric characters only.");
        
      this.serverclassName = serverclassName;
    }
    else
    throw new IllegalArgumentException("Serverclass name can't be null.");
  }
  
  public String getServerclassName() {
    return serverclassName;
  }
  
  /**
   * A domain gives "%" plus the domain. Otherwise node "SYS1" with pathmon "PM" gives "\SYS1.$PM",
   * and the pathmon alone gives "$PM".
   */
  public String getQualifiedPmonName() {
    String result = "";
    
    if (domainName != null) {
      result = "%" + domainName;
    } else {
      if (node != null)
        result = "\\" + node + ".";
      if (pmonName != null)
        result += "$" + pmonName;
     }

    return result;
  } 
  
  //Returns true in case everything is OK or else returns false
  private boolean isValidString (String str) {
    // Character.isLetter and isDigit accept any Unicode letter or digit, not only ASCII.
    int length = str.length();
    for (int i = 0; i < length; i++) {
        char c = str.charAt(i);
        if ((!Character.isLetter(c)) && (!Character.isDigit(c)) &&
            (c != '-') && (c != '_')) {
                return false;
        }
    }
    return true;
  }

  private String node = null;
  private String pmonName = null;
  private String domainName = null;
  private String serverclassName = null;
  
  /**
   * default behaviour is set to true if no setter method sets it to false.
   */
  protected boolean propagateTransaction = true;
    
  /**
   * @return the propagateTransaction
   */
  public boolean isPropagateTransaction() {
    return propagateTransaction;
  }


  /**
   * @param propagateTransaction the propagateTransaction to set
   */
  public void setPropagateTransaction(boolean propagateTransaction) {
    // send in PathSendBidirectionalChannel reads this flag on every dialogSend.
    this.propagateTransaction = propagateTransaction;
  }
  
}
